package com.fensafen.jujutsucraftaddon.vfx;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only camera shake. Three layers:
 *
 * <ul>
 *   <li><b>Trauma shake</b> — a mix of low and faster sines with unrelated frequencies per axis,
 *       scaled linearly by {@code max(trauma, rumbleFloor)}; trauma is capped at 1.5;</li>
 *   <li><b>Directional kick</b> — {@link #kick(float)} adds a pitch impulse that loses about half
 *       its strength each tick;</li>
 *   <li><b>FOV punch</b> — {@link #punchFov(float)} widens (positive) or narrows (negative) the
 *       lens, easing back each tick.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientShake {

	private static final float TRAUMA_DECAY = 0.91F;
	private static final float FOV_DECAY = 0.85F;
	private static final float KICK_DECAY = 0.55F; // ~half gone per tick
	private static float trauma;
	private static float fovPunch;
	private static float kick;
	/** Decaying floor for the sustained rumble; the camera uses max(trauma, rumbleFloor). */
	private static float rumbleFloor;
	/**
	 * At the 1.5 trauma cap this scales to 9. The pitch mix can sum to 1.15, about 10.4 degrees.
	 */
	private static final float AMPLITUDE = 6.0F; // degrees at full trauma

	private ClientShake() {
	}

	public static void add(float amount) {
		// Input is clamped to 0..1.5 and the stronger of old and new wins, so repeated calls never
		// add up.
		trauma = Math.max(trauma, Math.min(1.5F, Math.max(0.0F, amount))); // max, not sum: no stacking jitter
	}

	/** Sustained low rumble with the same jitter, capped at 1.1. */
	public static void rumble(float degrees) {
		// Only the upper bound is clamped. The floor is never negative, so a negative value leaves
		// it unchanged.
		rumbleFloor = Math.max(rumbleFloor, Math.min(1.1F, degrees));
	}

	/** Instant pitch impulse (degrees), added on top of the shake. */
	public static void kick(float degrees) {
		// The largest kick wins. Since kick is never negative, negative input has no effect.
		kick = Math.max(kick, degrees);
	}

	/** Lens punch (degrees, clamped to ±12): positive widens, negative narrows. */
	public static void punchFov(float degrees) {
		float d = Math.max(-12.0F, Math.min(12.0F, degrees));
		// Punches are compared by magnitude, so a strong narrowing replaces a weaker widening and
		// the sign follows the winner.
		if (Math.abs(d) > Math.abs(fovPunch)) { // keep the strongest punch
			fovPunch = d;
		}
	}

	/** Zeroes every channel. */
	public static void reset() {
		trauma = 0.0F;
		rumbleFloor = 0.0F;
		kick = 0.0F;
		fovPunch = 0.0F;
	}

	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		float drive = Math.max(trauma, rumbleFloor);
		// The FOV punch is applied in its own handler and plays no part in this early exit.
		if (drive <= 0.001F && kick <= 0.01F) {
			return;
		}
		if (Minecraft.m_91087_().f_91073_ == null) {
			return;
		}
		double t = Minecraft.m_91087_().f_91073_.m_46467_()
				+ event.getPartialTick(); // smooth between ticks
		float shake = drive * AMPLITUDE;
		double p = 0.55 * Math.sin(t * 6.9 + 0.3) + 0.45 * Math.sin(t * 8.7 + 2.2);
		double y = 0.55 * Math.sin(t * 7.6 + 1.1) + 0.45 * Math.sin(t * 9.4 + 0.6);
		double r = 0.6 * Math.sin(t * 2.2 + 0.4) + 0.25 * Math.sin(t * 7.1 + 1.7);
		// The kick is added straight onto pitch and is not scaled by drive.
		event.setPitch(event.getPitch() + (float) (((0.75 * Math.sin(t * 2.51) + 0.25 * Math.sin(t * 4.08 + 1.3)) * 0.7 + p * 0.45) * shake)
				+ kick);
		event.setYaw(event.getYaw() + (float) (((0.75 * Math.sin(t * 2.83 + 0.7) + 0.25 * Math.sin(t * 3.77 + 2.1)) * 0.6 + y * 0.4) * shake));
		event.setRoll(event.getRoll() + (float) (r * shake));
	}

	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov event) {
		if (Minecraft.m_91087_().f_91073_ == null) {
			return; // menus and the loading screen keep the plain lens
		}
		// Only adjust when the configured FOV is in use.
		if (event.usedConfiguredFov()) {
			event.setFOV(event.getFOV() + fovPunch);
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase == TickEvent.Phase.END) {
			if (Minecraft.m_91087_().f_91073_ == null) {
				reset(); // leaving/being out of the world drops the rattle — even with a menu open
			}
			if (Minecraft.m_91087_().m_91104_()) {
				return; // paused: the shake resumes where it left off
			}
			// Per-tick decay: trauma at 1.0 drops under 0.5 in 8 ticks (0.91⁸ ≈ 0.47), and a 12°
			// punch passes 0.01 after about 44 ticks.
			trauma *= TRAUMA_DECAY;
			fovPunch *= FOV_DECAY;
			kick *= KICK_DECAY;
			rumbleFloor *= 0.85F;
			// Small leftovers snap to exactly 0. rumbleFloor has no snap and only decays.
			if (kick < 0.01F) {
				kick = 0.0F;
			}
			if (trauma < 0.001F) {
				trauma = 0.0F;
			}
			if (Math.abs(fovPunch) < 0.01F) {
				fovPunch = 0.0F;
			}
		}
	}
}
