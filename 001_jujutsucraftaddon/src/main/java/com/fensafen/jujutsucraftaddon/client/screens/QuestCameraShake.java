/*
 * Shakes the client camera for a set time. `trigger` sets the strength and duration. The end phase
 * of each client tick counts down one tick. Each camera-angle event adds random yaw, pitch and
 * roll, scaled by the fraction of time left, so the shake fades linearly. A new trigger replaces
 * any shake in progress.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = {Dist.CLIENT}, modid = "jujutsucraftaddon")
public class QuestCameraShake {
	private static int ticksLeft = 0;
	private static int ticksTotal = 1;
	private static float intensity = 0.0F;

	public static void trigger(float newIntensity, int durationTicks) {
		intensity = Math.max(0.0F, newIntensity);
		// Negative strength becomes 0, and the duration is at least 1, so the later division never
		// divides by zero.
		ticksTotal = Math.max(1, durationTicks);
		ticksLeft = ticksTotal;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase == TickEvent.Phase.END && ticksLeft > 0) {
			ticksLeft--;
		}
	}

	@SubscribeEvent
	public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		if (ticksLeft <= 0 || intensity <= 0.0F) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		if (mc.m_91104_()) {
			return;
		}

		// Example: intensity 4 with 5 of 20 ticks left gives amp 1. Each noise value is in [-1,
		// 1), and roll is scaled a further 1.5 times.
		float progress = ticksLeft / (float) ticksTotal;
		float amp = intensity * progress;
		double noiseYaw = (Math.random() - 0.5D) * 2.0D;
		double noisePitch = (Math.random() - 0.5D) * 2.0D;
		double noiseRoll = (Math.random() - 0.5D) * 2.0D;

		event.setYaw((float) (event.getYaw() + noiseYaw * amp));
		event.setPitch((float) (event.getPitch() + noisePitch * amp));
		event.setRoll((float) (event.getRoll() + noiseRoll * amp * 1.5D));
	}
}
