/*
 * Listens on the Forge event bus, on the client side only, for every input event. Whenever the
 * Z_TARGET_KEY mapping's m_90857_ check returns true, it hands the client's current player to
 * LockOnHandler.handleLockOn. No state is kept between events, so each event is judged on its own.
 */
package com.fensafen.jujutsucraftaddon.misc;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.procedures.LockOnHandler;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class MovementLockOn {

	@SubscribeEvent
	public static void onInput(InputEvent event) {

		Minecraft mc = Minecraft.m_91087_();
		Player player = mc.f_91074_;

		KeyMapping keyMapping = JujutsucraftaddonModKeyMappings.Z_TARGET_KEY;

		if (keyMapping.m_90857_()) {
			LockOnHandler.handleLockOn(player);

		}
	}
}
