/*
 * Grants a slain cursed spirit to the Geto user who killed it, on the server. The death handler
 * runs at highest priority, even for canceled events. It screens the level setting and the entity
 * type, then calls tryAwardSpiritToGeto. That method repeats those checks so it can also be called
 * on its own, then resolves the killer, confirms the Geto technique and ownership, and hands the
 * capture to GetoSpiritRules. The jjku_absorbed_by_geto flag in the spirit's persistent data is
 * the shared state that stops a spirit from being awarded twice.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoAbsorbSpiritsOnKillEvents {
    private static final Logger LOGGER = LogManager.getLogger();

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onCursedSpiritDeath(LivingDeathEvent event) {
        LivingEntity killed = event.getEntity();
        if (killed == null) {
            LOGGER.warn("GetoAbsorbSpiritsOnKillEvents: killed entity is null");
            return;
        }

        // Client-side copies of the death are ignored, so the award is decided once, on the
        // server.
        if (killed.m_9236_().m_5776_()) {
            return;
        }

        boolean absorbEnabled = GetoSpiritRules.isAbsorbOnKillEnabled(killed.m_9236_());
        if (!absorbEnabled) {
            LOGGER.debug("GetoAbsorbSpiritsOnKillEvents: absorbEnabled is false");
            return;
        }

        boolean isCursedSpirit = GetoSpiritRules.isCursedSpiritEntity(killed);
        if (!isCursedSpirit) {
            LOGGER.debug("GetoAbsorbSpiritsOnKillEvents: entity is not a cursed spirit");
            return;
        }

        Player player = tryAwardSpiritToGeto(killed);
        if (player == null) {
            LOGGER.debug("GetoAbsorbSpiritsOnKillEvents: no valid Geto killer found");
            return;
        }

        killed.getPersistentData().m_128379_("jjku_absorbed_by_geto", true);
        LOGGER.info("GetoAbsorbSpiritsOnKillEvents: Captured spirit for player {} (death event continues for fame)", player.m_7755_().getString());

        // The death event is deliberately left uncanceled; absorption itself is done by
        // GetoSpiritRules.captureSpiritForGeto (called from tryAwardSpiritToGeto).
    }

    /**
     * Verifies the killer is a Geto user, then calls GetoSpiritRules.captureSpiritForGeto.
     */
    public static Player tryAwardSpiritToGeto(LivingEntity killed) {
        // Repeats the handler's guards so outside callers get the same checks; a null result
        // always means nothing was awarded.
        if (killed == null || killed.m_9236_().m_5776_()) return null;
        if (killed.getPersistentData().m_128471_("jjku_absorbed_by_geto")) return null;
        if (!GetoSpiritRules.isAbsorbOnKillEnabled(killed.m_9236_()) || !GetoSpiritRules.isCursedSpiritEntity(killed)) return null;

        Player player = GetoSpiritRules.resolveGetoKiller(killed);
        if (player == null) return null;

        JujutsucraftModVariables.PlayerVariables jjc;
        // A capability lookup that throws is logged and treated as no award, rather than escaping
        // into the death event.
        try {
            jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElse(null);
        } catch (Exception e) {
            LOGGER.error("GetoAbsorbSpiritsOnKillEvents: Error getting player capability", e);
            return null;
        }
        // A missing capability or a killer without the Geto technique ends here.
        if (jjc == null || !GetoSpiritRules.isGetoUser(jjc)) return null;

        // Tamed spirits go only to their owner: when friend_num is nonzero, the spirit's
        // OWNER_UUID string must equal the killer's UUID string, while a spirit with friend_num 0
        // passes for any Geto killer.
        if (killed.getPersistentData().m_128459_("friend_num") != 0 && !player.m_20149_().equals(killed.getPersistentData().m_128461_("OWNER_UUID"))) {
            return null;
        }

        try {
            // A false result or an exception leaves the spirit unflagged, so a later call can try
            // again.
            if (!GetoSpiritRules.captureSpiritForGeto(player, killed)) {
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("GetoAbsorbSpiritsOnKillEvents: Error adding spirit to player", e);
            return null;
        }

        // mark so repeated calls are no-ops
        killed.getPersistentData().m_128379_("jjku_absorbed_by_geto", true);
        LOGGER.info("GetoAbsorbSpiritsOnKillEvents: Absorbed spirit for player {}", player.m_7755_().getString());
        return player;
    }
}
