/*
 * Registers the jjkuSecondTechnique command, gated by m_6761_(2), which takes an entity argument
 * named Player and a boolean argument named True. It passes the whole command context to
 * TechniqueRandomizerProcedure and always returns 0.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.TechniqueRandomizerProcedure;
import com.mojang.brigadier.arguments.BoolArgumentType;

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

@SuppressWarnings("null")
@Mod.EventBusSubscriber
public class JjkurSecondTechniqueCommand {

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuSecondTechnique").requires(s -> s.m_6761_(2))
						.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
								.then(Commands.m_82129_("True", Objects.requireNonNull(BoolArgumentType.bool()))
										.executes(arguments -> {
											Level world = arguments.getSource().getUnsidedLevel();
											Entity entity = arguments.getSource().m_81373_();
											if (entity == null && world instanceof ServerLevel _servLevel)
												FakePlayerFactory.getMinecraft(_servLevel);

											// The procedure gets the context rather than resolved
											// values, so it reads the Player and True arguments
											// itself by those exact names; renaming either
											// argument above would break that lookup.
											TechniqueRandomizerProcedure.execute(arguments);
											return 0;
										}))));
	}
}
