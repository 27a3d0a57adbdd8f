/*
 * Runs PlayerStateSanitizer on a player each time the server loads or rebuilds that player: login,
 * respawn, dimension change and clone. Each handler accepts only ServerPlayer entities and catches
 * any Throwable. It logs a warning with the profile name so a failed repair never aborts the
 * event.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.PlayerStateSanitizer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class PlayerStateRepairEvents {

    /**
     * HIGHEST priority lets the sanitizer run before normal-priority login handlers such as the
     * ability-state setup in ModuleYujiExtensionEvents.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        try {
            PlayerStateSanitizer.sanitize(sp);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] PlayerStateSanitizer failed on login for {}", sp.m_36316_().getName(), t);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        try {
            PlayerStateSanitizer.sanitize(sp);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] PlayerStateSanitizer failed on respawn for {}", sp.m_36316_().getName(), t);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        try {
            PlayerStateSanitizer.sanitize(sp);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] PlayerStateSanitizer failed on dimension change for {}", sp.m_36316_().getName(), t);
        }
    }

    /**
     * LOWEST priority here, unlike the other handlers: getEntity is the new player, so sanitizing
     * after every other clone handler checks the data they copied onto it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        try {
            PlayerStateSanitizer.sanitize(sp);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] PlayerStateSanitizer failed on clone for {}", sp.m_36316_().getName(), t);
        }
    }
}
