package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps Yuta's ring state in order.
 * 
 * Once a second, a special grade player with Yuta's technique who is missing the ring
 * gets it back from storage, or receives it once automatically.
 */
@Mod.EventBusSubscriber
public class YutaRingStateEvents {
    private static final String AUTO_RING_GRANTED_KEY = "JJKU_YutaRingGranted";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase only, so the check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Runs once a second based on each player's own tick count, so players are checked on
        // different ticks.
        if (player.f_19797_ % 20 != 0) return;

        boolean isYutaWithCt = YutaRingHelper.hasYutaCt(player) && YutaRingHelper.hasSpecialGrade(player);

        if (!isYutaWithCt) return;

        // 1. Progression re-instatement
        // If he's wearing it (normal state), mark as granted
        if (YutaRingHelper.hasRing(player)) {
            // Wearing the ring marks it as granted, so losing it later brings no free replacement
            // unless one is stored.
            player.getPersistentData().m_128379_(AUTO_RING_GRANTED_KEY, true);
            return;
        }

        // If Rika has her ring, skip progression logic
        if (YutaRingHelper.hasOwnedRika(player)) return;

        // 2. Recover the ring from storage, or grant it once
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
            JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables)cap;
            
            // Check if Yuta HAD the ring according to his storage
            boolean hadRing = YutaRingHelper.extractStoredRing(vars.slot18) != null;
            boolean alreadyGranted = player.getPersistentData().m_128471_(AUTO_RING_GRANTED_KEY);

            // Grants when a stored ring exists, or when no automatic grant has happened yet.
            if (hadRing || !alreadyGranted) {
                YutaRingHelper.giveRing(player);
                // Ensure flag is marked so we don't loop give unexpectedly
                player.getPersistentData().m_128379_(AUTO_RING_GRANTED_KEY, true);
                if (hadRing) {
                    // The storage slot is emptied so the next check a second later cannot hand out
                    // the same ring again.
                    vars.slot18 = ItemStack.f_41583_; // clear storage after retrieval
                }
                vars.syncPlayerVariables(player);
                player.getPersistentData().m_128347_("RikaRing", 1.0);
            }
        });
    }
}
