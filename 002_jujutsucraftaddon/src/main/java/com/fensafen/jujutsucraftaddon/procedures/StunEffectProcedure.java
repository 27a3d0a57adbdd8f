/*
 * Affects every entity within 30 blocks of (x, y, z): each living entity gets MobEffects.f_19597_
 * for 380 ticks at amplifier 254, and has COOLDOWN_TIME, UNSTABLE and COOLDOWN_TIME_COMBAT
 * re-added for 380 ticks. Each mob also has m_6710_(null) called on it. Entities are handled
 * nearest first, and the calling entity, if it is a Mob, gets the same m_6710_(null) call on every
 * pass of the loop.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StunEffectProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;

        // A box of zero size at the point, grown by 30.0 on each side, gives a 60-block cube
        // centred on (x, y, z); the caller is included if it stands inside.
        AABB searchBox = new AABB(new Vec3(x + 0, y + 0, z + 0), new Vec3(x + 0, y + 0, z + 0)).m_82400_(30.0);
        Vec3 center = new Vec3(x + 0, y + 0, z + 0);
        // The e -> true filter keeps every entity type, and sorting ascending by m_20238_(center)
        // puts those closest to the point first.
        List<Entity> foundEntities = world.m_6443_(Entity.class, searchBox, e -> true).stream()
                .sorted(Comparator.comparingDouble(candidate -> candidate.m_20238_(center))).toList();

        for (Entity entityiterator : foundEntities) {
            if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
                _entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 380, 254, false, false));

            // The current amplifier is read (0 if the effect is absent) and the effect is re-added
            // at that same level, so an amplifier of 2 stays 2 while the new instance carries 380
            // ticks.
            int cooldownLevel = entityiterator instanceof LivingEntity livingEntity && livingEntity.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                    ? livingEntity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_()
                    : 0;
            if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
                _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 380, cooldownLevel, false, false));

            // Same pattern as COOLDOWN_TIME: the existing UNSTABLE level is kept and a 380-tick
            // instance is applied.
            int unstableLevel = entityiterator instanceof LivingEntity livingEntity && livingEntity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                    ? livingEntity.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_()
                    : 0;
            if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
                _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 380, unstableLevel, false, false));

            // Unlike the other two, this level grows by 40 on each call: amplifier 3 becomes 43,
            // and an absent effect is added at 40.
            int combatCooldownLevel = entityiterator instanceof LivingEntity livingEntity && livingEntity.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                    ? livingEntity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19564_()
                    : 0;
            if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
                _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 380, combatCooldownLevel + 40, false, false));

            // Runs once per found entity, not once per call; any exception is printed and the loop
            // goes on.
            if (entity instanceof Mob) {
                try {
                    ((Mob) entity).m_6710_(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each found mob also has m_6710_(null) called on it, after its effects are applied;
            // failures are printed and skipped.
            if (entityiterator instanceof Mob) {
                try {
                    ((Mob) entityiterator).m_6710_(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
