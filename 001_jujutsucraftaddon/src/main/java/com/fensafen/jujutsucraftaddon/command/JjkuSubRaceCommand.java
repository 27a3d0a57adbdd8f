/*
 * Registers an operator-only command with five sub-race literals, each followed by a player
 * argument. The handler passes the command context to one numbered SetRace procedure. The
 * numbering does not follow the order of the literals, so the mapping must be read branch by
 * branch. Every branch returns 0.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SetRace2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.SetRace3Procedure;
import com.fensafen.jujutsucraftaddon.procedures.SetRace4Procedure;
import com.fensafen.jujutsucraftaddon.procedures.SetRace5Procedure;
import com.fensafen.jujutsucraftaddon.procedures.SetRaceProcedure;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /jjkuSubRace &lt;Tengen|PerfectVessel|DeathPainting|Hybrid|DisasterCurse&gt; &lt;Player&gt;. */
@Mod.EventBusSubscriber
public class JjkuSubRaceCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuSubRace").requires(s -> s.m_6761_(2))
						.then(Commands.m_82127_("Tengen")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// Tengen uses the unnumbered SetRaceProcedure.
									SetRaceProcedure.execute(arguments);
									return 0;
								})))
						.then(Commands.m_82127_("PerfectVessel")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// PerfectVessel maps to SetRace5Procedure, not to the second
									// procedure in the list.
									SetRace5Procedure.execute(arguments);
									return 0;
								})))
						.then(Commands.m_82127_("DeathPainting")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// DeathPainting maps to SetRace2Procedure.
									SetRace2Procedure.execute(arguments);
									return 0;
								})))
						.then(Commands.m_82127_("Hybrid")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// Hybrid maps to SetRace3Procedure.
									SetRace3Procedure.execute(arguments);
									return 0;
								})))
						.then(Commands.m_82127_("DisasterCurse")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
									// DisasterCurse maps to SetRace4Procedure. After this, the
									// five literals cover the unnumbered procedure plus procedures
									// 2 through 5, each exactly once.
									SetRace4Procedure.execute(arguments);
									return 0;
								}))));
	}
}
