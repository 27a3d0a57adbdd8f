/*
 * Registers an operator-only command on every RegisterCommandsEvent. It has two literal branches,
 * and each one takes a target player and passes the command context, plus the source's level, to
 * one of two race-change procedures. The branches differ only in which procedure they call.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.ChangeRaceProcedureSpiritProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeRaceProcedureUserProcedure;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /jjkuChangeRace &lt;CurseUser|CursedSpirit&gt; &lt;Player&gt;: the race procedures that no folder's command called. */
@Mod.EventBusSubscriber
public class JjkuChangeRaceCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuChangeRace").requires(s -> s.m_6761_(2))
						.then(Commands.m_82127_("CurseUser")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// The procedure receives the whole context rather than a
									// resolved player, so it reads the "Player" argument by that
									// exact name. Renaming the argument here would break that
									// lookup.
									ChangeRaceProcedureUserProcedure.execute(arguments.getSource().getUnsidedLevel(), arguments);
									// The command always reports 0 as its result, whatever the
									// procedure did.
									return 0;
								})))
						.then(Commands.m_82127_("CursedSpirit")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									ChangeRaceProcedureSpiritProcedure.execute(arguments.getSource().getUnsidedLevel(), arguments);
									return 0;
								}))));
	}
}
