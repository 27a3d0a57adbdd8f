/*
 * Registers an operator-filtered command that takes an entity argument named Player and then a
 * double named Level, and delegates all work to ProfessionLevelProcedure by passing it the full
 * command context. The argument names here are the keys that procedure must use to read the
 * values.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.ProfessionLevelProcedure;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber

public class JjkuProfessionLevelCommand {
	@SubscribeEvent
	public static void registerCommand(final RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuProfessionLevel").requires(s -> s.m_6761_(2))
						.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
								.then(Commands
										.m_82129_("Level", Objects.requireNonNull(DoubleArgumentType.doubleArg()))
										.executes(arguments -> {
											Level world = arguments.getSource().getUnsidedLevel();
											Entity entity = arguments.getSource().m_81373_();

											if (entity == null && world instanceof ServerLevel _servLevel)
												entity = FakePlayerFactory.getMinecraft(_servLevel);
											ProfessionLevelProcedure.execute(arguments);
											// Always returns 0 once the procedure has run.
											return 0;
										})))

				);
	}
}
