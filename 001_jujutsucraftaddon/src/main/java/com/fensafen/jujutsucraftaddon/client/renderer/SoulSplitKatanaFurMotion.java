/*
 * Tracks how far the local player's velocity runs ahead of an exponentially smoothed copy, split
 * into sideways and forward parts relative to the player's yaw. The client tick handler updates
 * this static state at END phase, and sample reads it, blending the previous and current tick.
 * State is cleared when there is no player or world and frozen while paused; a new player instance
 * re-seeds it and skips one tick.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class SoulSplitKatanaFurMotion {

	/**
	 * The lag length at which the outputs reach 1. A raw side lag of 0.05 with no forward lag
	 * gives 0.5, while one of 0.3 is divided by 0.3 and gives 1.
	 */
	private static final double FULL_SWING_LAG = 0.10;

	private static LocalPlayer trackedPlayer;
	private static Vec3 smoothVelocity = Vec3.f_82478_;
	private static double previousSideLag;
	private static double sideLag;
	private static double previousForwardLag;
	private static double forwardLag;

	private SoulSplitKatanaFurMotion() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null || minecraft.f_91073_ == null) {
			reset();
			return;
		}
		if (minecraft.m_91104_()) {
			return;
		}

		Vec3 velocity = player.m_20184_();
		// Seeding with the current velocity and zero lag means a new player starts without a lag
		// spike.
		if (player != trackedPlayer) {
			trackedPlayer = player;
			smoothVelocity = velocity;
			previousSideLag = 0.0;
			sideLag = 0.0;
			previousForwardLag = 0.0;
			forwardLag = 0.0;
			return;
		}

		// The current values are copied before being overwritten so sample can interpolate across
		// the last tick.
		previousSideLag = sideLag;
		previousForwardLag = forwardLag;

		// Blend factor from GameChangeManager, defaulting to 0.25 and clamped to 0.01..1.
		double damping = Mth.m_14008_(GameChangeManager.getValue("soul_split_katana.fur_damping", 0.25), 0.01, 1.0);
		smoothVelocity = smoothVelocity.m_165921_(velocity, damping);
		Vec3 lag = velocity.m_82546_(smoothVelocity);
		// At yaw 0, forward is (0, 1) and right is (−1, 0) in x,z, and the lag is projected onto
		// both.
		double yaw = Math.toRadians(player.m_146908_());
		double forwardX = -Math.sin(yaw);
		double forwardZ = Math.cos(yaw);
		double rightX = -Math.cos(yaw);
		double rightZ = -Math.sin(yaw);
		double rawSideLag = lag.f_82479_ * rightX + lag.f_82481_ * rightZ;
		double rawForwardLag = lag.f_82479_ * forwardX + lag.f_82481_ * forwardZ;
		double horizontalLag = Math.sqrt(rawSideLag * rawSideLag + rawForwardLag * rawForwardLag);
		// Lag vectors longer than FULL_SWING_LAG are scaled to unit length; shorter ones scale
		// linearly.
		double normalization = Math.max(FULL_SWING_LAG, horizontalLag);

		sideLag = rawSideLag / normalization;
		forwardLag = rawForwardLag / normalization;
	}

	public static Swing sample(float partialTick) {
		// partialTick is clamped to 0..1 and blends the previous tick's lag into the current one.
		float interpolation = Mth.m_14036_(partialTick, 0.0F, 1.0F);
		return new Swing(
				(float) Mth.m_14139_(interpolation, previousSideLag, sideLag),
				(float) Mth.m_14139_(interpolation, previousForwardLag, forwardLag)
		);
	}

	private static void reset() {
		trackedPlayer = null;
		smoothVelocity = Vec3.f_82478_;
		previousSideLag = 0.0;
		sideLag = 0.0;
		previousForwardLag = 0.0;
		forwardLag = 0.0;
	}

	public record Swing(float sideLag, float forwardLag) {
	}
}
