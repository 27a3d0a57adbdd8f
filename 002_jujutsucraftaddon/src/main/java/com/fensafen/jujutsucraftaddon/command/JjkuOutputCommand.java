/*
 * Registers an operator-filtered command taking a double named Output followed by an entity
 * argument named Player, then hands the whole command context to SetOuputProcedure. Parsing and
 * applying the two arguments is left to that procedure, which receives the context rather than
 * parsed values.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SetOuputProcedure;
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
public class JjkuOutputCommand {
	@SubscribeEvent
	public static void registerCommand(final RegisterCommandsEvent event) {
		// Only the innermost Player node has executes, so both arguments are required and must
		// come in the order jjkuOutput <Output> <Player>.
		event.getDispatcher().register(Commands.m_82127_("jjkuOutput").requires(s -> s.m_6761_(2)).then(Commands
				.m_82129_("Output", Objects.requireNonNull(DoubleArgumentType.doubleArg()))
				.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91449_()))
						.executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							Entity entity = arguments.getSource().m_81373_();
							if (entity == null && world instanceof ServerLevel _servLevel)
								entity = FakePlayerFactory.getMinecraft(_servLevel);
							SetOuputProcedure.execute(arguments);
							// The result is 0 after the procedure returns, whatever the procedure
							// did.
							return 0;
						}))));
	}
}
