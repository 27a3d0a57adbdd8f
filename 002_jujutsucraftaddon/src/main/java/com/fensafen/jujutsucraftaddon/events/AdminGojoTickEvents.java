package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoTickProcedure;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs AdminGojoTickProcedure once per tick for every player whose CT is 777,
 * on both the client and the server side.
 *
 * On the server, a player with CT 777 who is not allowed by
 * AdminGojoCommand.isAllowed has the CT reset to 0 and synced instead.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class AdminGojoTickEvents {
	/**
	 * Only the END phase runs the procedure, so it runs once per tick and not once per phase.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		// When m_5776_() is true, the procedure runs with no isAllowed check. The reset only
		// happens in the ServerPlayer branch.
		if (event.player.m_9236_().m_5776_()) {

			double ct = event.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> ((JujutsucraftModVariables.PlayerVariables)c).PlayerCurseTechnique).orElse(0.0);
			// The cast truncates, so any CT from 777 up to but not including 778 matches. A
			// missing capability reads as 0 and never matches.
			if ((int) ct == 777)
				AdminGojoTickProcedure.execute(event.player.m_9236_(), event.player.m_20185_(),
					event.player.m_20186_(), event.player.m_20189_(), event.player);
		} else if (event.player instanceof ServerPlayer sp) {
			double ct = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> ((JujutsucraftModVariables.PlayerVariables)c).PlayerCurseTechnique).orElse(0.0);
			if ((int) ct == 777) {
				// A player who is not allowed is set to 0 and synced, and the procedure is
				// skipped. Because CT is then 0, later ticks skip it too.
				if (!AdminGojoCommand.isAllowed(sp)) {
					sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
						((JujutsucraftModVariables.PlayerVariables)c).PlayerCurseTechnique = 0.0;
						((JujutsucraftModVariables.PlayerVariables)c).syncPlayerVariables(sp);
					});
					return;
				}
				AdminGojoTickProcedure.execute(sp.m_9236_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp);
			}
		}
	}
}
