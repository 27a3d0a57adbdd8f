/*
 * Runs a timed three-phase ability. activate plays a summon sound, spawns particles, and pushes
 * and slows enemies within 8; tick picks the phase from elapsed ticks, and end cleans up. Elapsed
 * time is context.data().activeUntilGameTime minus durationTicks(), which is 465. The summon phase
 * covers elapsed 0–24, and the copy phase (25–424) brings buffs, curse-power restores and periodic
 * cooldown clears. From 425 on, one wide area hit fires, and end also fires it when a run stops
 * before that phase is stored.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Yuta Awakening: Rika Unleashed.
 */
public class YutaAwakening implements AwakeningDefinition {

    public static final ResourceLocation ID =
            new ResourceLocation("jujutsucraftaddon", "yuta_rika_unleashed");
    private static final ResourceLocation UNLOCK =
            new ResourceLocation("jujutsucraftaddon", "yuta_awakening_unlock");
    private static final ResourceLocation SUMMON_SND =
            new ResourceLocation("jujutsucraftaddon", "yutaawaken");
    private static final ResourceLocation COPY_SND =
            new ResourceLocation("jujutsucraftaddon", "yutacopy");
    private static final ResourceLocation LOVEBOMB_SND =
            new ResourceLocation("jujutsucraftaddon", "yutalovebomb");

    /**
     * 25 + 400 + 40 = 465. durationTicks returns this total and tick uses it to find the start, so
     * changing any length moves every later boundary.
     */
    private static final int SUMMON_TICKS = 25;
    private static final int COPY_TICKS = 400;
    private static final int FINISHER_TICKS = 40;
    private static final int TOTAL = SUMMON_TICKS + COPY_TICKS + FINISHER_TICKS;

    @Override public ResourceLocation id() { return ID; }
    @Override public String displayName() { return "Rika Unleashed"; }
    @Override public int requiredCtId() { return 5; }
    @Override public ResourceLocation unlockAdvancement() { return UNLOCK; }
    @Override public int durationTicks() { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "yuta_rika_summon");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SUMMON_SND, 1.3f, 0.95f);

        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 12, 0.4, 0.6, 0.4, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(), 30, 1.5, 1.0, 1.5, 0.04);
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 80, 2.0, 2.0, 2.0, 0.06);
            sl.m_8767_(particle(ParticleTypes.f_123809_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 100, 3.0, 2.5, 3.0, 0.03);
        }

        // Summon burst knockback
        for (LivingEntity e : nearbyEnemies(player, 8.0)) {
            // The direction runs from the player to each enemy, with (1,0,0) as the fallback when
            // both share a position. Each enemy also gets a 20-tick effect at amplifier 1.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1, 0, 0)).m_82490_(0.6);
            e.m_5997_(away.f_82479_, 0.25, away.f_82481_);
            e.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 20, 1, false, false, false));
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // For example, activeUntilGameTime 2465 gives a start of 2000, so at now 2430 elapsed is
        // 430, which is the final phase.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int) Math.max(0, context.now() - start);

        if (elapsed < SUMMON_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "yuta_rika_summon");
            // A 5-tick effect at amplifier 3 is refreshed on each summon tick, so it lapses soon
            // after the phase ends.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 3, false, false, false));
            return;
        }

        if (elapsed < SUMMON_TICKS + COPY_TICKS) {
            // The copy sound plays only when elapsed is exactly 25.
            if (elapsed == SUMMON_TICKS) {
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), COPY_SND, 1f, 1f);
            }
            AwakeningPresentation.setPhase(player, context.vars(), "yuta_rika_copy");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 3, false, false, false));

            // Restores happen at multiples of 8 from 32 to 424, which is 50 restores of 25.
            // Cooldowns clear at elapsed 80, 160, 240, 320 and 400, five times, and not on the
            // phase's first tick.
            if ((elapsed % 8) == 0) AwakeningSystem.restoreCursePower(player, 25);
            if ((elapsed % 80) == 0) {
                AwakeningSystem.clearNativeCooldowns(player);
            }
            rikaTrail(player);
            return;
        }

        // Gated on the phase stored in context.data(), as in the other phases' checks. The love
        // bomb fires while that stored phase differs, and the effect below is applied on every
        // final-phase tick.
        if (!"yuta_love_bomb".equals(context.data().phase)) {
            AwakeningPresentation.setPhase(player, context.vars(), "yuta_love_bomb");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), LOVEBOMB_SND, 1.4f, 0.9f);
            executeLoveBomb(player);
        }
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // Removes the player's effect that the final phase keeps refreshing for 5 ticks.
        player.m_21195_(effect(MobEffects.f_19597_));
        // A run that ends early before the final phase still gets the love bomb. Otherwise, it comes only from tick.
        if (reason != EndReason.COMPLETED && !"yuta_love_bomb".equals(context.data().phase)) {
            executeLoveBomb(player);
        }
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(), 20, 1.5, 1.0, 1.5, 0.04);
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 1.5, 1.5, 1.5, 0.05);
        }
        // The closing sound plays for every end reason and on any level type, unlike the particles
        // above.
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SUMMON_SND, 0.7f, 0.8f);
    }

    private void rikaTrail(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        // Throttled by the player's f_19797_ counter, emitting on one tick in four.
        if ((player.f_19797_ % 4) == 0) {
            sl.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 1.4, player.m_20189_(), 2, 0.3, 0.2, 0.3, 0.02);
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 4, 0.2, 0.3, 0.2, 0.01);
            sl.m_8767_(particle(ParticleTypes.f_123809_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 6, 0.5, 0.5, 0.5, 0.02);
        }
    }

    private void executeLoveBomb(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        sl.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.8, 0.8, 0.8, 0.0);
        sl.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_(), 80, 7.0, 3.0, 7.0, 0.05);
        sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 140, 7.0, 4.0, 7.0, 0.07);
        sl.m_8767_(particle(ParticleTypes.f_123809_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 180, 8.0, 4.5, 8.0, 0.04);
        sl.m_8767_(particle(ParticleTypes.f_123813_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 6, 0.6, 0.6, 0.6, 0.0);

        // The box reaches 14 either side on the first and third axes and 5 on the middle one,
        // around the player. Every valid enemy inside takes a flat 58 damage, with no distance
        // falloff.
        AABB box = new AABB(player.m_20185_() - 14.0, player.m_20186_() - 5.0, player.m_20189_() - 14.0,
                player.m_20185_() + 14.0, player.m_20186_() + 5.0, player.m_20189_() + 14.0);
        List<LivingEntity> hits = sl.m_6443_(LivingEntity.class, box,
                e -> AwakeningTargetFilter.isValidEnemyTarget(player, e));

        for (LivingEntity e : hits) {
            AwakeningSystem.applyAwakeningDamage(player, e, 58f);
            // The push is scaled by 0.8 with a fixed 0.35 middle value, and (1,0,0) is used when
            // the enemy shares the player's position.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1, 0, 0)).m_82490_(0.8);
            e.m_5997_(away.f_82479_, 0.35, away.f_82481_);
        }
    }

    /**
     * activate uses this with range 8, widening the player's own bounds and using the same enemy
     * filter as the love bomb.
     */
    private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> AwakeningTargetFilter.isValidEnemyTarget(player, e));
    }

    /**
     * requireNonNull makes a null registry value throw NullPointerException here, before it
     * reaches the game calls.
     */
    @Nonnull private static MobEffect effect(@Nonnull MobEffect e) { return Objects.requireNonNull(e); }
    @Nonnull private static SimpleParticleType particle(@Nonnull SimpleParticleType p) { return Objects.requireNonNull(p); }
}
