package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Absorbs cursed spirits and absorbable mobs into Geto's storage when they die.
 *
 * <p>Runs at {@code LOWEST} without {@code receiveCanceled}, so canceled deaths skip this handler.</p>
 *
 * <p>We do NOT cancel the event. Drops of absorbed mobs are suppressed by
 * {@link #onAbsorbedDeathDrop} during the same server tick.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoAbsorbSpiritsOnKillEvents {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Master entry point, priority LOWEST so we run after the other death handlers. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onCursedSpiritDeath(LivingDeathEvent event) {
        // Any Throwable from the absorb logic is logged here, so a failure never stops the death
        // from completing.
        try {
            handleCursedSpiritDeath(event);
        } catch (Throwable t) {
            // Never let a spirit-absorb bug break unrelated mob deaths server-wide.
            LOGGER.error("JJKUR handler GetoAbsorbSpiritsOnKillEvents.onCursedSpiritDeath failed (crash prevented)", t);
        }
    }

    private static void handleCursedSpiritDeath(LivingDeathEvent event) {
        // This repeats receiveCanceled = false, so a death canceled earlier is never absorbed.
        if (event.isCanceled()) return;
        LivingEntity killed = event.getEntity();
        if (killed == null) {
            LOGGER.warn("GetoAbsorbSpiritsOnKillEvents: killed entity is null");
            return;
        }
        if (killed.m_9236_().m_5776_()) return;

        // The setting is read from the killed entity's own level.
        boolean absorbEnabled = GetoSpiritRules.isAbsorbOnKillEnabled(killed.m_9236_());
        if (!absorbEnabled) {
            LOGGER.debug("GetoAbsorbSpiritsOnKillEvents: absorbEnabled is false");
            return;
        }

        // Only cursed spirits and absorbable mobs can be absorbed.
        if (!GetoSpiritRules.isCursedSpiritEntity(killed) && !GetoSpiritRules.isAbsorbableMob(killed)) {
            LOGGER.debug("GetoAbsorbSpiritsOnKillEvents: entity is neither a cursed spirit nor an absorbable mob");
            return;
        }

        // tryAwardSpiritToGeto re-checks every gate above itself, so these early returns only add
        // the debug logging.
        Player geto = tryAwardSpiritToGeto(killed, event.getSource());
        if (geto == null) {
            // Not a Geto kill or the capture failed; the death continues normally.
            LOGGER.debug("GetoAbsorbSpiritsOnKillEvents: no valid Geto killer found");
            return;
        }

        // Mark the entity as absorbed.
        killed.getPersistentData().m_128379_("jjku_absorbed_by_geto", true);
        LOGGER.info("GetoAbsorbSpiritsOnKillEvents: Captured spirit for player {} (death event continues for fame)",
                geto.m_7755_().getString());
        // Do NOT cancel the event; the death continues so kill fame is still granted.
    }

    /**
     * Captures the killed entity into the storage of the Geto player who killed it and marks it as absorbed.
     *
     * @return the Geto player, or {@code null} if the kill was not eligible
     */
    public static Player tryAwardSpiritToGeto(LivingEntity killed, @Nullable DamageSource source) {
        if (killed == null || killed.m_9236_().m_5776_()) return null;
        // The marker makes each entity absorbable at most once; a second call for the same entity
        // returns null.
        if (killed.getPersistentData().m_128471_("jjku_absorbed_by_geto")) return null;
        if (!GetoSpiritRules.isAbsorbOnKillEnabled(killed.m_9236_())) return null;
        if (!GetoSpiritRules.isCursedSpiritEntity(killed) && !GetoSpiritRules.isAbsorbableMob(killed)) return null;

        Player geto = GetoSpiritRules.resolveGetoKiller(killed);
        if (geto == null) return null;

        JujutsucraftModVariables.PlayerVariables jjc;
        try {
            // Any failure while reading the capability makes the kill ineligible instead of
            // propagating.
            jjc = geto.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .resolve().orElse(null);
        } catch (Exception e) {
            LOGGER.error("GetoAbsorbSpiritsOnKillEvents: Error getting player capability", e);
            return null;
        }
        if (jjc == null || !GetoSpiritRules.isGetoUser(jjc)) return null;

        // Absorbable mobs that are not cursed spirits must have been killed by Geto himself.
        if (!GetoSpiritRules.isCursedSpiritEntity(killed) && !killedByGetoHimself(killed, source, geto)) return null;

        try {
            // If the capture fails, the entity is neither marked nor tracked, so its drops fall as
            // usual.
            if (!GetoSpiritRules.captureSpiritForGeto(geto, killed)) return null;
            // The entity is marked and tracked only after a successful capture.
            killed.getPersistentData().m_128379_("jjku_absorbed_by_geto", true);
            // Remember the entity so its drops are suppressed until the end of this server tick.
            ABSORBED_THIS_TICK.add(killed);
            LOGGER.info("GetoAbsorbSpiritsOnKillEvents: Absorbed spirit for player {}",
                    geto.m_7755_().getString());
            return geto;
        } catch (Exception e) {
            LOGGER.error("GetoAbsorbSpiritsOnKillEvents: Error adding spirit to player", e);
            return null;
        }
    }

    /** Geto, a projectile he owns, or ranged ammo tagged with his UUID counts as his kill. */
    private static boolean killedByGetoHimself(LivingEntity killed, @Nullable DamageSource source, Player geto) {
        // With no entity behind the damage source, the kill is credited by the killed entity's
        // m_21232_.
        Entity killer = source == null ? null : source.m_7639_();
        if (killer == null) {
            return killed.m_21232_() == geto;
        }
        // A tagged ranged-ammo entity counts only if its OWNER_UUID string equals the player's
        // m_20149_. An empty or missing tag never matches.
        return killer == geto
                || (killer instanceof Projectile proj && proj.m_19749_() == geto)
                || (killer.m_6095_().m_204039_(RANGED_AMMO)
                && geto.m_20149_().equals(killer.getPersistentData().m_128461_("OWNER_UUID")));
    }

    /**
     * This is an entity-type tag, checked against the killing entity's type, not against items.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO =
            TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation("forge:ranged_ammo"));

    // --- Drop suppression ---

    // Entities absorbed for Geto during the current server tick. Cleared at each server tick END.
    private static final List<LivingEntity> ABSORBED_THIS_TICK =
            new ArrayList<>();

    /**
     * Cancels ItemEntities / XP orbs spawning at the exact position of an entity
     * absorbed during the current tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAbsorbedDeathDrop(EntityJoinLevelEvent event) {
        // This check runs on every entity join, so the empty-list check keeps the common case to
        // one comparison.
        if (event.getLevel().m_5776_() || ABSORBED_THIS_TICK.isEmpty()) return;
        // Only intervene for drop-style spawns. Living mobs / projectiles pass through.
        Entity spawned = event.getEntity();
        // Only item and experience-orb spawns can be canceled. Every other entity type joins
        // normally.
        if (!(spawned instanceof ItemEntity)
                && !(spawned instanceof ExperienceOrb)) {
            return;
        }
        for (LivingEntity mob : ABSORBED_THIS_TICK) {
            // Equal coordinates in a different level do not count.
            if (mob.m_9236_() != event.getLevel()) continue;
            // Coordinates must match exactly. For a mob at (10.5, 64.0, -3.25), only drops spawned
            // at exactly those three values are suppressed, and one spawned at an offset still
            // appears.
            if (mob.m_20185_() != spawned.m_20185_() || mob.m_20186_() != spawned.m_20186_() || mob.m_20189_() != spawned.m_20189_()) continue;
            // The first match cancels the spawn, so the remaining entries need not be checked.
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public static void onServerTickEnd(TickEvent.ServerTickEvent event) {
        // Clearing at END limits suppression to the tick of the absorption and releases the held
        // entities. Drops spawned in a later tick are not affected.
        if (event.phase == TickEvent.Phase.END) {
            ABSORBED_THIS_TICK.clear();
        }
    }
}
