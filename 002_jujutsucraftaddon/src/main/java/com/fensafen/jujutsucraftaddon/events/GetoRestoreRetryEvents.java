/*
 * Retries restoring a Geto user's state after respawn, once per player tick at tick end on the
 * server, while the jjku_pending_geto_restore flag set during cloning remains. Each attempt raises
 * a try counter before calling GetoSpiritRules.restoreGetoStateAfterRespawn. The flag and counter
 * are cleared once hasPendingRestoreData reports nothing left, or when the counter reaches
 * MAX_TRIES.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoRestoreRetryEvents {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null || player.m_9236_().m_5776_()) return;

        if (!player.getPersistentData().m_128471_("jjku_pending_geto_restore")) {
            return;
        }

        int tries = player.getPersistentData().m_128451_("jjku_pending_geto_restore_tries");
        // With MAX_TRIES at 10, attempts run with the counter at 0 through 9, so at most ten
        // restores are tried before the flags are dropped.
        if (tries >= MAX_TRIES) {
            player.getPersistentData().m_128473_("jjku_pending_geto_restore");
            player.getPersistentData().m_128473_("jjku_pending_geto_restore_tries");
            return;
        }

        player.getPersistentData().m_128405_("jjku_pending_geto_restore_tries", tries + 1);
        GetoSpiritRules.restoreGetoStateAfterRespawn(player);

        if (!GetoSpiritRules.hasPendingRestoreData(player)) {
            player.getPersistentData().m_128473_("jjku_pending_geto_restore");
            player.getPersistentData().m_128473_("jjku_pending_geto_restore_tries");
        }
    }
    private static final int MAX_TRIES = 10;
}
