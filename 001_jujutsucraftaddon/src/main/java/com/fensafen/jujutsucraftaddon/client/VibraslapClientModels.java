/*
 * Registers the Vibraslap item renderer's extra models when the client model event fires, by
 * passing the event to VibraslapItemRenderer.registerModels.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.item.renderer.VibraslapItemRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens on the mod event bus and only on the client, where ModelEvent.RegisterAdditional is
 * posted.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VibraslapClientModels {
    private VibraslapClientModels() {}

    @SubscribeEvent
    public static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
        VibraslapItemRenderer.registerModels(event);
    }
}
