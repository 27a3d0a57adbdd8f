/*
 * Registers the listener from SoulSplitKatanaItemRenderer.modelData() during
 * RegisterClientReloadListenersEvent on the client mod bus, so client resource reloads reach it;
 * the private constructor keeps the class static-only.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SoulSplitKatanaClientRegistration {

	private SoulSplitKatanaClientRegistration() {
	}

	@SubscribeEvent
	public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener(SoulSplitKatanaItemRenderer.modelData().listener());
	}
}
