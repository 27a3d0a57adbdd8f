/*
 * On login, any trace of Admin Gojo state found by one of three checks triggers the full
 * deactivate cleanup. Otherwise the manager state, the canonical state and the adminGojoActive
 * flag are reset directly. Either way the resulting state is sent to the player, so no session
 * resumes mid-mode.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.network.AdminGojoStateSyncMessage;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoDeactivateProcedure;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cleans inherited persistent Gojo state when a player logs in, then sends
 * the resulting state to that player.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class AdminGojoStateSyncEvents {
    private AdminGojoStateSyncEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Short-circuit order: the command flag, then the manager snapshot, then the canonical
            // state.
            boolean adminStatePresent = AdminGojoCommand.isAdminGojoActive(player)
                    || AdminGojoStateManager.snapshot(player.m_20148_()).adminGojoEnabled()
                    || AdminGojoCanonicalAbilitiesProcedure.hasCanonicalState(player);
            if (adminStatePresent) {
                // Rejoining mid-mode deactivates and cleans up the mode.
                AdminGojoDeactivateProcedure.cleanup(player);
            } else {
                // The reset runs even when no state was detected, clearing leftovers none of the
                // three checks cover.
                AdminGojoStateManager.reset(player);
                AdminGojoCanonicalAbilitiesProcedure.clearCanonicalState(player);
                player.getPersistentData().m_128379_("adminGojoActive", false);
            }
            // Sent after either branch, so the client always receives the state after cleanup.
            AdminGojoStateSyncMessage.sendTo(player);
        }
    }
}
