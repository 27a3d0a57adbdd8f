/*
 * Registers an operator-only command with four profession literals, each followed by a player
 * argument. Each literal hands the command context to its own Set procedure, and the command
 * reports 0 as its result. The procedures read the "Player" argument from the context themselves,
 * so that argument name must stay the same in every branch.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SetHealerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetSageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetWarriorProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetbmProcedure;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /jjkuSetProfession &lt;Healer|Sage|Warrior|Blacksmith&gt; &lt;Player&gt;. */
@Mod.EventBusSubscriber
public class JjkuSetProfessionCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuSetProfession").requires(s -> s.m_6761_(2))
						.then(Commands.m_82127_("Healer")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// Healer maps to SetHealerProcedure.
									SetHealerProcedure.execute(arguments);
									return 0;
								})))
						.then(Commands.m_82127_("Sage")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// Sage maps to SetSageProcedure.
									SetSageProcedure.execute(arguments);
									return 0;
								})))
						.then(Commands.m_82127_("Warrior")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// Warrior maps to SetWarriorProcedure.
									SetWarriorProcedure.execute(arguments);
									return 0;
								})))
						.then(Commands.m_82127_("Blacksmith")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// The Blacksmith literal is handled by SetbmProcedure. This is
									// the one branch whose procedure name does not match its
									// literal.
									SetbmProcedure.execute(arguments);
									// As in the other branches, 0 is returned whatever the
									// procedure does.
									return 0;
								}))));
	}
}
