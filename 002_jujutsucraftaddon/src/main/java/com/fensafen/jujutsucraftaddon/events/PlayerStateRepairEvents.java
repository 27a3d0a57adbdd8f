/*
 * Runs PlayerStateSanitizer.sanitize for server players at login, respawn, dimension change and
 * clone. Every Throwable it throws is swallowed, so a failure never propagates into the event.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.PlayerStateSanitizer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class PlayerStateRepairEvents {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            try { PlayerStateSanitizer.sanitize(sp); } catch (Throwable ignored) {}
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            try { PlayerStateSanitizer.sanitize(sp); } catch (Throwable ignored) {}
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            try { PlayerStateSanitizer.sanitize(sp); } catch (Throwable ignored) {}
        }
    }

    /**
     * Unlike the other three handlers, this one runs at LOWEST priority, after the other handlers
     * of the clone event. Here getEntity is the new player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            try { PlayerStateSanitizer.sanitize(sp); } catch (Throwable ignored) {}
        }
    }
}
