/*
 * Client-side Forge listener that checks the Z target key on every input event and, when a press
 * is pending and a local player exists, passes that player to LockOnHandler.handleLockOn.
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

        // There is no local player before a world is joined, so input is ignored then.
        if (player == null) 
            return;

        KeyMapping keyMapping = JujutsucraftaddonModKeyMappings.Z_TARGET_KEY;

        // Consumes one queued press per call, so each press runs handleLockOn once though input
        // events fire often.
        if (keyMapping.m_90857_()) {
            LockOnHandler.handleLockOn(player);
        }
    }
}
