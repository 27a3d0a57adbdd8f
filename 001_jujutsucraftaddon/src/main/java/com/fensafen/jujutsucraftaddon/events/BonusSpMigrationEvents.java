/*
 * Moves a player's legacy bonus skill points from persistent data into the skill-tree capability
 * when they log in on the server, then zeroes the legacy value. This way the migration adds each
 * stored amount only once.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Migrates the legacy {@code jjku_bonus_sp} persistent-data value into
 * {@link JujutsucraftaddonModVariables.PlayerVariables#skillTreeBonusSp} on login, then
 * resets the legacy value to zero.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class BonusSpMigrationEvents {

    private BonusSpMigrationEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        int legacy = sp.getPersistentData().m_128451_("jjku_bonus_sp");
        // Zero or negative legacy values are skipped, so a value already reset to 0 does nothing
        // on later logins.
        if (legacy <= 0) return;
        sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    cap.skillTreeBonusSp += legacy;
                    cap.syncPlayerVariables(sp);
                    // The reset happens only inside ifPresent. If the capability is missing, the
                    // legacy points are kept and retried at the next login.
                    sp.getPersistentData().m_128405_("jjku_bonus_sp", 0);
                });
    }
}
