/*
 * Runs a timed three-phase awakening for one player. A short stance applies effects and restores
 * curse power. A combo phase follows, whose regular pulses stun and hit anything very close. A
 * finisher burst then centers on the nearest living entity. tick() rebuilds elapsed time from the
 * stored end game time minus the total length and picks the phase from it. The stored phase name
 * stops the finisher from firing twice. end() strips the effects and fires the finisher on an
 * early end if it has not yet run.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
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

public class YujiFirstAwakening implements AwakeningDefinition {
    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "yuji_divergent_fist");

    private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon", "yuji_awakening_unlock");
    private static final ResourceLocation FOCUS_SND = new ResourceLocation("jujutsucraftaddon", "itadoriblackflash");
    private static final ResourceLocation IMPACT_SND = new ResourceLocation("jujutsucraftaddon", "blackflash");
    private static final ResourceLocation BURST_SND = new ResourceLocation("jujutsucraftaddon", "divergentfist");

    private static final int STANCE_TICKS = 20;
    private static final int COMBO_TICKS = 240;
    private static final int FINISHER_TICKS = 60;
    /**
     * 20 + 240 + 60 = 320 ticks: stance (elapsed 0–19), combo (20–259), finisher (260–319).
     */
    private static final int TOTAL = STANCE_TICKS + COMBO_TICKS + FINISHER_TICKS;

    @Override public ResourceLocation id() { return ID; }
    @Override public String displayName() { return "Divergent Fist Unleashed"; }
    @Override public int requiredCtId() { return 4; }
    @Override public ResourceLocation unlockAdvancement() { return UNLOCK; }
    @Override public int durationTicks() { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_stance");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), FOCUS_SND, 1.2f, 1.0f);
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 6, 0.3, 0.4, 0.3, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 60, 1.2, 1.4, 1.2, 0.05);
            sl.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 30, 0.8, 0.8, 0.8, 0.01);
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // An end time of 1320 gives start 1000, so game time 1025 is elapsed 25, inside the combo
        // phase. The clamp keeps earlier times in the stance.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int) Math.max(0, context.now() - start);

        if (elapsed < STANCE_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_stance");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 2, false, false, false));
            // Restores at elapsed 0, 5, 10 and 15: four restores of 15, or 60 in all.
            if (elapsed % 5 == 0) AwakeningSystem.restoreCursePower(player, 15.0);
            return;
        }

        if (elapsed < STANCE_TICKS + COMBO_TICKS) {
            // Plays only on exactly elapsed 20; if that tick is not run, the cue is lost.
            if (elapsed == STANCE_TICKS) AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), IMPACT_SND, 1.0f, 1.0f);
            AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_combo");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 0, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 0, false, false, false));
            // Pulses at elapsed 20, 30, …, 250: 24 pulses, each restoring 18 (432 total) and
            // hitting anything within 2.5.
            if (elapsed % 10 == 0) {
                AwakeningSystem.restoreCursePower(player, 18.0);
                blackFlashPulse(player);
            }
            comboTrail(player);
            return;
        }

        // When the stored phase already reads as the finisher name, the sound and burst are
        // skipped and only the effect below is refreshed.
        if (!"yuji_divergent_fist_finisher".equals(context.data().phase)) {
            AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_finisher");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), BURST_SND, 1.3f, 0.9f);
            executeSupernovaFinisher(player);
        }
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // Removes these effect types by type, whatever applied them.
        player.m_21195_(effect(MobEffects.f_19596_));
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19617_));
        player.m_21195_(effect(MobEffects.f_19597_));
        // An early end still delivers the finisher unless the finisher phase already fired it. A
        // COMPLETED end relies on the finisher phase in tick() having already fired it.
        if (reason != EndReason.COMPLETED && !"yuji_divergent_fist_finisher".equals(context.data().phase)) executeSupernovaFinisher(player);
        // Closing particles spawn at the player's position at end time, after any finisher.
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 1.2, 1.5, 1.2, 0.04);
            sl.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 10, 0.5, 0.5, 0.5, 0.01);
        }
    }

    /**
     * Each living entity other than the caster inside the player's box inflated by 2.5 gets a
     * 10-tick stun, 14 damage, and an impact sound at its own block position.
     */
    private void blackFlashPulse(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        sl.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 2, 0.1, 0.1, 0.1, 0.0);
        sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 20, 0.6, 0.7, 0.6, 0.04);
        for (LivingEntity e : nearbyEnemies(player, 2.5)) {
            e.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 10, 0, false, false, false));
            AwakeningSystem.applyAwakeningDamage(player, e, 14.0f);
            AwakeningPresentation.playSound(player.m_9236_(), BlockPos.m_274446_(e.m_20182_()), IMPACT_SND, 0.6f, 1.2f);
        }
    }

    private void comboTrail(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        // Throttled by player.f_19797_: particles appear only when that counter is a multiple of
        // 3.
        if (player.f_19797_ % 3 == 0) {
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 4, 0.2, 0.3, 0.2, 0.01);
            sl.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 3, 0.15, 0.2, 0.15, 0.005);
        }
    }

    private void executeSupernovaFinisher(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        // Centers on the nearest candidate at half its height. With no candidate, the center is 1
        // block above the player's feet, so the burst still fires and can hit anything around the
        // player.
        LivingEntity target = findNearestTarget(player, 16.0);
        Vec3 center = target != null ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                : player.m_20182_().m_82520_(0, 1.0, 0);

        sl.m_8767_(particle(ParticleTypes.f_123747_), center.f_82479_, center.f_82480_, center.f_82481_, 14, 0.8, 0.8, 0.8, 0.0);
        sl.m_8767_(particle(ParticleTypes.f_123810_), center.f_82479_, center.f_82480_, center.f_82481_, 100, 4.0, 3.0, 4.0, 0.08);
        sl.m_8767_(particle(ParticleTypes.f_123745_), center.f_82479_, center.f_82480_, center.f_82481_, 60, 3.0, 2.5, 3.0, 0.02);
        sl.m_8767_(particle(ParticleTypes.f_123813_), center.f_82479_, center.f_82480_, center.f_82481_, 4, 0.5, 0.5, 0.5, 0.0);

        // The box reaches 8 horizontally and 4 vertically from the center.
        AABB box = new AABB(center.f_82479_ - 8, center.f_82480_ - 4, center.f_82481_ - 8, center.f_82479_ + 8, center.f_82480_ + 4, center.f_82481_ + 8);
        for (LivingEntity e : sl.m_45976_(LivingEntity.class, box)) {
            if (e == player || !e.m_6084_()) continue;
            double dist = e.m_20182_().m_82554_(center);
            // Damage falls 2.5 per block but never drops below 25: distance 0 gives 40, 4 gives
            // 30, and 6 or more gives 25. Distance is taken from the entity's feet, so the target
            // itself sits about half its height away.
            float damage = (float) Math.max(25.0, 40.0 - dist * 2.5);
            AwakeningSystem.applyAwakeningDamage(player, e, damage);
            // Only x and z of the 0.6-scaled vector are used, with a fixed 0.35 upward, so an
            // entity well above or below the center gets a weaker horizontal push.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(center), new Vec3(1, 0, 0)).m_82490_(0.6);
            e.m_5997_(away.f_82479_, 0.35, away.f_82481_);
        }
        AwakeningPresentation.playSound(player.m_9236_(), BlockPos.m_274446_(center), BURST_SND, 1.4f, 0.8f);
    }

    /**
     * Sorts candidates by squared distance to the player and returns the first, or null when the
     * filtered list is empty. Stream sorting is stable, so ties keep the level's listing order.
     */
    private LivingEntity findNearestTarget(ServerPlayer player, double range) {
        List<LivingEntity> list = player.m_9236_().m_45976_(LivingEntity.class,
                        player.m_20191_().m_82400_(range)).stream()
                .filter(e -> e != player && e.m_6084_())
                .sorted(Comparator.comparingDouble(player::m_20280_)).toList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The reach is a box inflated by range on every axis. The only filters are "not the player"
     * and "alive".
     */
    private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
        return player.m_9236_().m_45976_(LivingEntity.class,
                player.m_20191_().m_82400_(range)).stream()
                .filter(e -> e != player && e.m_6084_()).toList();
    }

    /**
     * A null argument, such as an unregistered STUN entry, throws NullPointerException here.
     */
    @Nonnull private static MobEffect effect(@Nonnull MobEffect e) { return Objects.requireNonNull(e); }
    @Nonnull private static SimpleParticleType particle(@Nonnull SimpleParticleType p) { return Objects.requireNonNull(p); }
}
