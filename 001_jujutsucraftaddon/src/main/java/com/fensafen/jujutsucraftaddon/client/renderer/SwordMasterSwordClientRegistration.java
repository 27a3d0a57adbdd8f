/*
 * Registers, on the client mod event bus, reload listeners for SwordMasterSwordItemRenderer's
 * model data and animation data, so both are reread whenever client resources reload.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SwordMasterSwordClientRegistration {

	private SwordMasterSwordClientRegistration() {
	}

	@SubscribeEvent
	public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener(SwordMasterSwordItemRenderer.modelData().listener());
		event.registerReloadListener(SwordMasterSwordItemRenderer.animationData().listener());
	}
}
