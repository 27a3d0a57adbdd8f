/*
 * Keeps absorbed mobs that carry an OWNER_UUID from fighting their owner and limits what they do
 * otherwise. Target changes are checked with LogicAttackProcedure, and attacks between an owner
 * and its absorbed mob are cancelled in both directions. A Vex is first resolved to its owner by
 * summoner, so it counts as the mob that summoned it. Absorbed mobs in the storage dimension stop
 * ticking, those whose health reads NaN are removed, and owned ones cannot convert.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoExtensionEvents {
    private static final Logger LOGGER = LogManager.getLogger();

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        try {
            LivingEntity mob = event.getEntity();
            LivingEntity target = event.getNewTarget();
            if (target == null || mob.m_9236_().m_5776_()) return;

            // The cast throws if a Vex's owner is not a LivingEntity; the catch below logs it and
            // the target change goes ahead.
            LivingEntity src = (LivingEntity) summoner(mob);
            if (!GetoSpiritRules.isAbsorbedMob(src) || src.getPersistentData().m_128461_("OWNER_UUID").isEmpty()) return;

            // Only a false result vetoes the new target; a true result lets the change stand.
            if (!LogicAttackProcedure.execute(mob.m_9236_(), src, target)) {
                event.setCanceled(true);
            }
        } catch (Throwable t) {
            // Never let a targeting bug crash the server.
            LOGGER.error("JJKUR handler GetoExtensionEvents.onChangeTarget failed (crash prevented)", t);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = summoner(event.getSource().m_7639_());
        if (attacker == null || victim.m_9236_().m_5776_()) return;
        // Checks both ways, so an owner cannot hurt its absorbed mob and the mob cannot hurt its
        // owner.
        if (isOwnedBy(victim, attacker) || isOwnedBy(attacker, victim)) {
            event.setCanceled(true);
        }
    }

    private static boolean isOwnedBy(Entity mob, Entity owner) {
        return GetoSpiritRules.isAbsorbedMob(mob)
                && owner.m_20149_().equals(mob.getPersistentData().m_128461_("OWNER_UUID"));
    }

    private static Entity summoner(Entity entity) {
        // Returns the input unchanged for a non-Vex, for an ownerless Vex, and for null.
        return entity instanceof Vex vex && vex.m_19749_() != null ? vex.m_19749_() : entity;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Mob mob) {
            if (mob.m_21525_() && !entity.m_9236_().m_5776_()
                    && GetoSpiritRules.isInStorageDimension(entity)
                    && GetoSpiritRules.isAbsorbedMob(entity)) {
                event.setCanceled(true);
                return;
            }
        }
        // This check runs only when f_19797_ is a multiple of 20, e.g. at 0, 20 and 40.
        if (entity.f_19797_ % 20 == 0
                && !(entity instanceof Player)
                && !entity.m_9236_().m_5776_()
                && Float.isNaN(entity.m_21223_())
                && GetoSpiritRules.isAbsorbedMob(entity)) {
            entity.m_146870_();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        if (GetoSpiritRules.isAbsorbedMob(event.getEntity())
                && !event.getEntity().getPersistentData().m_128461_("OWNER_UUID").isEmpty()) {
            event.setCanceled(true);
        }
    }
}
