/*
 * Registers an operator command, jjkuOutput2, that takes a Level from 0 to 5 and then a player,
 * and passes the whole command context to OutputGiveProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.OutputGiveProcedure;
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
public class JjkurOutputCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// Brigadier rejects a Level outside 0 to 5 while parsing, so the procedure never runs with
		// such a value; decimals such as 2.5 are accepted.
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuOutput2").requires(s -> s.m_6761_(2)).then(Commands.m_82129_("Level",Objects.requireNonNull(DoubleArgumentType.doubleArg(0,5))).then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
		
				.executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();

					Entity entity = arguments.getSource().m_81373_();
					if (entity == null && world instanceof ServerLevel servLevel)
						entity = FakePlayerFactory.getMinecraft(servLevel);
					OutputGiveProcedure.execute(arguments);
					// Returns 0 whatever the procedure does.
					return 0;
		}))));
	}
}
