/*
 * Given an entity whose FUGA effect has more than 20 ticks left, sets an arrow animation on
 * ErroEntity or ErrorEntity casters and applies 40-tick effects to every living entity within 30
 * blocks on each axis of the given point. Every entity found gets heavy slowness at amplifier 254,
 * and all but the caster also get COOLDOWN_TIME, UNSTABLE and COOLDOWN_TIME_COMBAT. Whether the
 * caster has DOMAIN_EXPANSION changes only the animation name, since both branches apply the same
 * effects. Effects are added only where the target's level is not client side. Because each effect
 * lasts 40 ticks, repeated calls keep them up, and they lapse within 40 ticks after the calls
 * stop.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.ErroEntity;
import com.fensafen.jujutsucraftaddon.entity.ErrorEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class FugaOnEffectActiveTickProcedure {
    /**
     * The point x, y, z is the search centre and is used apart from the entity's own position; the
     * entity is the caster whose FUGA timer gates the work and who is spared the cooldown effects.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) {
            return;
        }

        // Stays 0 when the entity is not living or lacks FUGA, so the check below returns early in
        // those cases.
        int duration = 0;
        if (entity instanceof LivingEntity le && le.m_21023_(JujutsucraftaddonModMobEffects.FUGA.get())) {
            duration = le.m_21124_(JujutsucraftaddonModMobEffects.FUGA.get()).m_19557_();
        }
        
        // Work stops once 20 or fewer ticks remain: with 21 left the area is affected, with 20 it
        // is not.
        if (duration <= 20) {
            return;
        }

        // The animation depends on whether a domain expansion is active
        if (entity instanceof LivingEntity le && le.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            // The two type checks are independent; an entity matching neither gets no animation,
            // but the area effects still apply.
            if (entity instanceof ErroEntity erro) {
                erro.setAnimation("animation.fuga_arrow_shrine");
            }
            if (entity instanceof ErrorEntity error) {
                error.setAnimation("animation.fuga_arrow_shrine");
            }
            
            {
                final Vec3 center = new Vec3(x, y, z);
                // A zero-size box at the centre inflated by 30 on every axis gives a 60-block
                // cube, so range is measured per axis, not as a sphere; the filter accepts every
                // living entity, the caster included when inside.
                List<LivingEntity> _entfound = world.m_6443_(
                        LivingEntity.class,
                        new AABB(center, center).m_82400_(30),
                        e -> true
                );

                for (LivingEntity entityiterator : _entfound) {
                    // Freeze everything nearby, including the caster; others also get their cooldowns locked
                    if (!entityiterator.m_9236_().m_5776_()) {
                        // Each call restarts this 40-tick timer, so targets stay held while calls
                        // continue and are released about two seconds after they end.
                        entityiterator.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 254, false, false));
                    }
                    // Reference comparison: the caster is slowed above but is skipped here, so it
                    // never receives the cooldown or UNSTABLE effects from this procedure.
                    if (entity != entityiterator) {
                        if (!entityiterator.m_9236_().m_5776_()) {
                            MobEffect effect = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
                            // A target already under COOLDOWN_TIME keeps its current level, for
                            // example amplifier 2 stays 2; a target without it gets amplifier 0.
                            int amplifier = entityiterator.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                                    ? entityiterator.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_()
                                    : 0;
                            MobEffectInstance instance = new MobEffectInstance(effect, 40, amplifier, false, false);
                            entityiterator.m_7292_(instance);
                        }
                        if (!entityiterator.m_9236_().m_5776_()) {
                            MobEffect effect = JujutsucraftModMobEffects.UNSTABLE.get();
                            // Same read-then-reapply pattern as COOLDOWN_TIME, so an existing
                            // UNSTABLE level is neither raised nor lowered.
                            int amplifier = entityiterator.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                                    ? entityiterator.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_()
                                    : 0;
                            MobEffectInstance instance = new MobEffectInstance(effect, 40, amplifier, false, false);
                            entityiterator.m_7292_(instance);
                        }
                        if (!entityiterator.m_9236_().m_5776_()) {
                            MobEffect effect = JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
                            int amplifier = entityiterator.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                                    ? entityiterator.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19564_()
                                    : 0;
                            // Like the others, the existing amplifier is kept and only the
                            // 40-tick duration is refreshed.
                            MobEffectInstance instance = new MobEffectInstance(effect, 40, amplifier, false, false);
                            entityiterator.m_7292_(instance);
                        }
                    }
                }
            }
        } else {
            // Same area effects as the domain branch follow; only the animation name differs.
            if (entity instanceof ErroEntity erro) {
                erro.setAnimation("animation.fuga_arrow1");
            }
            if (entity instanceof ErrorEntity error) {
                error.setAnimation("animation.fuga_arrow1");
            }
            
            {
                final Vec3 center = new Vec3(x, y, z);
                // Same 60-block cube around the given point as in the domain branch.
                List<LivingEntity> _entfound = world.m_6443_(
                        LivingEntity.class,
                        new AABB(center, center).m_82400_(30),
                        e -> true
                );

                for (LivingEntity entityiterator : _entfound) {
                    if (!entityiterator.m_9236_().m_5776_()) {
                        // Applied to every entity found, the caster included, exactly as in the
                        // domain branch.
                        entityiterator.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 254, false, false));
                    }
                    // The caster is again excluded from the three cooldown-type effects below.
                    if (entity != entityiterator) {
                        if (!entityiterator.m_9236_().m_5776_()) {
                            MobEffect effect = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
                            int amplifier = entityiterator.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                                    ? entityiterator.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_()
                                    : 0;
                            MobEffectInstance instance = new MobEffectInstance(effect, 40, amplifier, false, false);
                            entityiterator.m_7292_(instance);
                        }
                        if (!entityiterator.m_9236_().m_5776_()) {
                            MobEffect effect = JujutsucraftModMobEffects.UNSTABLE.get();
                            // An UNSTABLE level already on the target is carried over; otherwise
                            // amplifier 0 is used.
                            int amplifier = entityiterator.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                                    ? entityiterator.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_()
                                    : 0;
                            MobEffectInstance instance = new MobEffectInstance(effect, 40, amplifier, false, false);
                            entityiterator.m_7292_(instance);
                        }
                        if (!entityiterator.m_9236_().m_5776_()) {
                            MobEffect effect = JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
                            // The existing amplifier is kept with a 40-tick duration, matching the
                            // domain branch.
                            int amplifier = entityiterator.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                                    ? entityiterator.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19564_()
                                    : 0;
                            MobEffectInstance instance = new MobEffectInstance(effect, 40, amplifier, false, false);
                            entityiterator.m_7292_(instance);
                        }
                    }
                }
            }
        }
    }
}
