/*
 * Restores rebirth state for server players whenever their session or entity changes: on respawn,
 * on login and on a dimension change. Each handler calls RebirthManager.applyAllRebirthBonuses and
 * then syncOldRebirthMode. Login also clears a domain style the player has not unlocked and
 * refreshes the fame level. Each handler logs any Throwable instead of letting it escape.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event handlers for rebirth attributes.
 * Reapplies rebirth bonuses and the old rebirth mode on respawn, login and dimension change.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class RebirthAttributeEvents {

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        try {
            // Bonuses come before the mode sync here, and the same order is kept in the other two
            // handlers.
            if (event.getEntity() instanceof ServerPlayer sp) {
                RebirthManager.applyAllRebirthBonuses(sp);
                RebirthManager.syncOldRebirthMode(sp);
            }
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler RebirthAttributeEvents.onPlayerRespawn failed (crash prevented)", t);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        try {
            if (event.getEntity() instanceof ServerPlayer sp) {
                RebirthManager.applyAllRebirthBonuses(sp);
                RebirthManager.syncOldRebirthMode(sp);

                // Rebirthed players with domain type 0 fall back to the default domain
                // style when neither barrierless nor burst is unlocked.
                sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                    // Example: rebirthLevel 1, DomainType 0, domainStyle 2 and neither unlock set
                    // gives style 0 and barrierless off, then the variables are synced. If either
                    // unlock is set, the values are left as they are.
                    if (vars.DomainType == 0 && (vars.domainStyle != 0 || vars.BarrierlessDomain) && vars.rebirthLevel > 0) {
                        if (!vars.DomainBarrierlessUnlocked && !vars.DomainBurstUnlocked) {
                            vars.domainStyle = 0;
                            vars.BarrierlessDomain = false;
                            vars.syncPlayerVariables(sp);
                        }
                    }
                });

                // The fame level is recomputed only on login, after the domain check.
                FameLevelSystem.updatePlayerLevel(sp);
            }
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler RebirthAttributeEvents.onPlayerLoggedIn failed (crash prevented)", t);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        try {
            // Non-server players are ignored, as in the other handlers.
            if (event.getEntity() instanceof ServerPlayer sp) {
                RebirthManager.applyAllRebirthBonuses(sp);
                RebirthManager.syncOldRebirthMode(sp);
            }
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler RebirthAttributeEvents.onPlayerChangedDimension failed (crash prevented)", t);
        }
    }
}
