/*
 * Forge event hooks for the Swap Vow. On login they check the player's bond and send the player
 * their partner status. Every 20th server tick counter value they drop expired pending requests.
 * Any exception is logged instead of being thrown into the event bus.
 */
package com.fensafen.jujutsucraftaddon.bindingvow;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Login validation and request cleanup for Swap with Your Vow. */
@Mod.EventBusSubscriber
public final class SwapWithYourVowEvents {
    private SwapWithYourVowEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        try {
            if (event.getEntity() instanceof ServerPlayer player) {
                // partnerOf is called only for its side effect: it removes this player's bond if
                // the partner's entry does not point back. The returned value is ignored, and
                // sendStatus then reports the repaired state.
                TodoVowSavedData.get(player.f_8924_).partnerOf(player.m_20148_());
                SwapWithYourVowManager.sendStatus(player);
            }
        } catch (Throwable throwable) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR: Swap Vow login validation failed", throwable);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        try {
            // The cleanup runs only in the END phase and only when the counter is divisible by 20,
            // so pruning happens periodically, not on every tick.
            if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0)
                TodoVowSavedData.get(event.getServer()).pruneExpired();
        } catch (Throwable throwable) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR: Swap Vow request cleanup failed", throwable);
        }
    }
}
