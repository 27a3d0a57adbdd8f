/*
 * Suppresses one movement input of the player while a matching visual scene is live. On each
 * movement-input update it scans the client level's entities for a ModuleYujiVisualEntity of style
 * 6 or 10. The scene's arc count must equal the event entity's m_19879_ value, its visual pitch
 * must be at least 0.5, m_213877_ must be false and its visual age must be below lifetime. The
 * first match clears f_108572_ and ends the scan.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class ModuleYujiCasterLockClient {
	private ModuleYujiCasterLockClient() {
	}

	@SubscribeEvent
	public static void onMovementInput(MovementInputUpdateEvent event) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			return;
		}
		for (Entity entity : level.m_104735_()) {
			if (entity instanceof ModuleYujiVisualEntity scene && (scene.getStyle() == 6 || scene.getStyle() == 10)
					&& scene.getArcCount() == event.getEntity().m_19879_() && scene.getVisualPitch() >= 0.5F
					&& !scene.m_213877_() && scene.getVisualAge(0.0F) < scene.getLifetime()) {
				event.getInput().f_108572_ = false;
				return;
			}
		}
	}
}
