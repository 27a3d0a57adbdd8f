package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.ProfessionSpecialMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side hold-to-toggle handler for the Profession Special key.
 *
 * <p>The key state is sampled each client tick; once it has been held for
 * five seconds the toggle packet is sent, and a live counter is shown on the
 * action bar until then.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class ProfessionSpecialHoldHandler {

	private ProfessionSpecialHoldHandler() {}

	/**
	 * 0 means no hold in progress.
	 */
	private static long holdStart = 0L;
	private static boolean fired  = false;

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// With no player, or any screen open, the hold is cancelled. Reopening play then starts
		// the count from zero.
		if (mc.f_91074_ == null || mc.f_91080_ != null)
			{ holdStart = 0L; fired = false; return; }
		// Any failure resets the hold, so a broken tick cannot leave it half-fired and the error
		// stays out of the client tick loop.
		try {
			tick(mc);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error(
					"[JJKUR] ProfessionSpecial hold handler failed", t);
			holdStart = 0L; fired = false;
		}
	}

	private static void tick(Minecraft mc) {
		boolean down = JujutsucraftaddonModKeyMappings
				.PROFESSION_SPECIAL.m_90857_();
		if (!down) {
			// Key released (or never pressed) — reset state.
			holdStart = 0L;
			fired = false;
			return;
		}
		if (fired) return; // Hold already fired — wait for release.
		if (holdStart == 0L) holdStart = System.currentTimeMillis();
		int needed = 5; // 5-second hold
		// Whole seconds, rounded down. For example, 4999 ms shows 4, so the packet goes on the
		// first tick at or after 5000 ms.
		int heldSec = (int) ((System.currentTimeMillis() - holdStart) / 1000L);
		if (heldSec >= needed) {
			// Sends only once per press. Releasing the key clears this flag.
			fired = true;
			JujutsucraftaddonMod.PACKET_HANDLER
					.sendToServer(new ProfessionSpecialMessage(0));
		} else {
			// Live "x / 5s" counter on the action bar.
			mc.f_91074_.m_5661_(
					Component.m_237113_("§6Hold to toggle special: " + heldSec + " / " + needed + "s"),
					true);
		}
	}
}
