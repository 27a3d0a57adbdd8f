/*
 * Gives players whose PlayerCurseTechnique is 2 and whose addon Mode is Passive Mode a small
 * cursed energy gain on the server, checked once every REFRESH_INTERVAL ticks.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GojoStanceModeEvents {
	private static final int REFRESH_INTERVAL = 30;

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Player player = event.player;
		if (player == null || player.m_9236_().m_5776_()) return;
		// Runs only when f_19797_ is a multiple of 30 (0, 30, 60, and so on), so the gain works
		// out to 0.5 per 30 ticks.
		if (player.f_19797_ % REFRESH_INTERVAL != 0) return;

		JujutsucraftModVariables.PlayerVariables baseCaps =
				player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
		if (baseCaps.PlayerCurseTechnique != 2) return;

		JujutsucraftaddonModVariables.PlayerVariables addonCaps =
				player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// A null Mode is treated as the empty string, which matches no mode.
		String mode = addonCaps.Mode == null ? "" : addonCaps.Mode;

		// Passive Mode regenerates cursed energy.
		if ("Passive Mode".equals(mode)) regenCE(player, baseCaps, 0.5);
	}

	private static void regenCE(Player p, JujutsucraftModVariables.PlayerVariables caps, double amount) {
		double max = caps.PlayerCursePowerMAX;
		double cur = caps.PlayerCursePower;
		// The gain is capped at PlayerCursePowerMAX: with a max of 100 and a current 99.8, a gain
		// of 0.5 gives 100. At or above the max nothing is written.
		if (cur >= max) return;
		double next = Math.min(max, cur + amount);
		p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.PlayerCursePower = next;
			cap.syncPlayerVariables(p);
		});
	}
}
