/*
 * Registers the reload listeners for the Kamutoke mesh data and lightning animation on the client
 * mod event bus, so both are filled by resource reloads; until the mesh has loaded,
 * KamutokeItemRenderer draws nothing.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KamutokeClientRegistration {
    private KamutokeClientRegistration() {
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(KamutokeItemRenderer.modelData().listener());
        event.registerReloadListener(KamutokeItemRenderer.animationData().listener());
    }
}
