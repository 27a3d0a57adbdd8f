/*
 * Re-applies a player's rebirth bonuses through RebirthManager whenever the server gets a new or
 * moved player instance: on respawn, on login and on dimension change. Login also refreshes the
 * fame-based level. Each handler acts only on ServerPlayer instances.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class RebirthAttributeEvents {

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            RebirthManager.applyAllRebirthBonuses(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            RebirthManager.applyAllRebirthBonuses(serverPlayer);
            FameLevelSystem.updatePlayerLevel(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            RebirthManager.applyAllRebirthBonuses(serverPlayer);
        }
    }
}
