/*
 * Runs a timed three-phase ability. activate opens it with a sound and particles, tick picks the
 * phase from the ticks elapsed since the start, and end cleans up. The elapsed time is worked out
 * as context.data().activeUntilGameTime minus durationTicks(), so the schedule depends on that
 * field being the start plus 320. The stance phase (elapsed 0–19) grants short effects and
 * restores curse power, and the combo phase (20–259) adds periodic close-range pulses. From 260
 * on, one area burst fires, gated by the stored phase name, and end also fires it when a run stops
 * early.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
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

/**
 * Yuji Awakening: Divergent Fist Unleashed.
 */
public class YujiFirstAwakening implements AwakeningDefinition {

    public static final ResourceLocation ID =
            new ResourceLocation("jujutsucraftaddon", "yuji_divergent_fist");
    private static final ResourceLocation UNLOCK =
            new ResourceLocation("jujutsucraftaddon", "yuji_awakening_unlock");
    private static final ResourceLocation FOCUS_SND =
            new ResourceLocation("jujutsucraftaddon", "itadoriblackflash");
    private static final ResourceLocation IMPACT_SND =
            new ResourceLocation("jujutsucraftaddon", "blackflash");
    private static final ResourceLocation BURST_SND =
            new ResourceLocation("jujutsucraftaddon", "divergentfist");

    /**
     * Phase lengths in ticks, so TOTAL is 20 + 240 + 60 = 320. durationTicks returns TOTAL and
     * tick uses it to recover the start time, so changing any length moves every later phase
     * boundary.
     */
    private static final int STANCE_TICKS = 20;
    private static final int COMBO_TICKS = 240;
    private static final int FINISHER_TICKS = 60;
    private static final int TOTAL = STANCE_TICKS + COMBO_TICKS + FINISHER_TICKS;

    @Override public ResourceLocation id() { return ID; }
    @Override public String displayName() { return "Divergent Fist Unleashed"; }
    @Override public int requiredCtId() { return 21; }
    @Override public ResourceLocation unlockAdvancement() { return UNLOCK; }
    @Override public int durationTicks() { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        // activate sets the stance phase once, and tick sets the same name again on each stance
        // tick.
        AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_stance");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), FOCUS_SND, 1.2f, 1.0f);

        // The particles only spawn on a ServerLevel, while the sound above plays whatever the
        // level type.
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 6, 0.3, 0.4, 0.3, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 60, 1.2, 1.4, 1.2, 0.05);
            sl.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 30, 0.8, 0.8, 0.8, 0.01);
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // For example, activeUntilGameTime 1320 gives a start of 1000, so at now 1025 elapsed is
        // 25, which is the combo phase. The clamp makes a now before the start count as stance
        // tick 0, and the cast to int comes after clamping.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int) Math.max(0, context.now() - start);

        if (elapsed < STANCE_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_stance");
            // The two effects last 5 ticks and are reapplied on each stance tick, so they lapse
            // within 5 ticks once the phase moves on.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 2, false, false, false));
            // Restores happen at elapsed 0, 5, 10 and 15, which gives 4 × 15 = 60 curse power if
            // tick runs on each of those ticks.
            if ((elapsed % 5) == 0) AwakeningSystem.restoreCursePower(player, 15);
            return;
        }

        if (elapsed < STANCE_TICKS + COMBO_TICKS) {
            // The sound plays only when elapsed equals exactly 20, so a skipped tick would skip
            // it.
            if (elapsed == STANCE_TICKS) {
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), IMPACT_SND, 1.0f, 1.0f);
            }
            AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_combo");
            // Four 10-tick effects are refreshed on each combo tick, so the last refresh runs out
            // up to 10 ticks after the combo phase closes.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 0, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 0, false, false, false));

            // Fires at elapsed 20, 30, …, 250, which is 24 pulses. Each restores 18 curse power
            // and hits enemies within 2.5 for 14 damage.
            if ((elapsed % 10) == 0) {
                AwakeningSystem.restoreCursePower(player, 18);
                blackFlashPulse(player);
            }
            comboTrail(player);
            return;
        }

        // The finisher is gated on the phase stored in context.data(), not on an elapsed tick, so
        // it fires on a finisher tick that still sees a different phase there. The effect below is
        // applied on every finisher tick either way.
        if (!"yuji_divergent_fist_finisher".equals(context.data().phase)) {
            AwakeningPresentation.setPhase(player, context.vars(), "yuji_divergent_fist_finisher");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), BURST_SND, 1.3f, 0.9f);
            executeSupernovaFinisher(player);
        }
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // Removes the effect that tick refreshes in the stance and finisher phases, whose last
        // 5-tick instance may still be running.
        player.m_21195_(effect(MobEffects.f_19597_));
        // A run that ends early before the finisher phase still gets its burst. On COMPLETED, the
        // burst comes only from tick.
        if (reason != EndReason.COMPLETED && !"yuji_divergent_fist_finisher".equals(context.data().phase)) {
            executeSupernovaFinisher(player);
        }
        // The closing particles spawn for every end reason, after any early burst.
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 1.2, 1.5, 1.2, 0.04);
            sl.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 10, 0.5, 0.5, 0.5, 0.01);
        }
    }

    /**
     * Each valid enemy within 2.5 gets a 10-tick STUN and 14 damage through AwakeningSystem. It
     * also gets an impact sound at its own block position, so the pulse plays one sound per
     * target.
     */
    private void blackFlashPulse(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        sl.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 2, 0.1, 0.1, 0.1, 0.0);
        sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 20, 0.6, 0.7, 0.6, 0.04);

        List<LivingEntity> nearby = nearbyEnemies(player, 2.5);
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 10, 0, false, false, false));
            AwakeningSystem.applyAwakeningDamage(player, e, 14f);
            AwakeningPresentation.playSound(player.m_9236_(), BlockPos.m_274446_(e.m_20182_()), IMPACT_SND, 0.6f, 1.2f);
        }
    }

    private void comboTrail(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        // Throttled by the player's own f_19797_ counter rather than by elapsed, emitting on one
        // tick in three.
        if ((player.f_19797_ % 3) == 0) {
            sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 4, 0.2, 0.3, 0.2, 0.01);
            sl.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 3, 0.15, 0.2, 0.15, 0.005);
        }
    }

    private void executeSupernovaFinisher(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        // Centers the burst on the nearest valid enemy within 16, raised by half its m_20206_.
        // When no enemy is found, it centers on the player raised by 1.0.
        LivingEntity target = findNearestTarget(player, 16.0);
        Vec3 center = target != null
                ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                : player.m_20182_().m_82520_(0, 1.0, 0);

        // Layered burst of particles around the impact center.
        sl.m_8767_(particle(ParticleTypes.f_123747_), center.f_82479_, center.f_82480_, center.f_82481_, 14, 0.8, 0.8, 0.8, 0.0);
        sl.m_8767_(particle(ParticleTypes.f_123810_), center.f_82479_, center.f_82480_, center.f_82481_, 100, 4.0, 3.0, 4.0, 0.08);
        sl.m_8767_(particle(ParticleTypes.f_123745_), center.f_82479_, center.f_82480_, center.f_82481_, 60, 3.0, 2.5, 3.0, 0.02);
        sl.m_8767_(particle(ParticleTypes.f_123813_), center.f_82479_, center.f_82480_, center.f_82481_, 4, 0.5, 0.5, 0.5, 0.0);

        // The box reaches 8 either side on the first and third axes and 4 on the middle one, so a
        // hit can lie up to about 12 from the center.
        AABB box = new AABB(center.f_82479_ - 8.0, center.f_82480_ - 4.0, center.f_82481_ - 8.0, center.f_82479_ + 8.0, center.f_82480_ + 4.0, center.f_82481_ + 8.0);
        List<LivingEntity> hits = sl.m_6443_(LivingEntity.class, box,
                c -> AwakeningTargetFilter.isValidEnemyTarget(player, c));

        for (LivingEntity e : hits) {
            double dist = e.m_20182_().m_82554_(center);
            // Damage drops 2.5 per unit of distance from 40, with a floor of 25. A distance of 2
            // gives 35, and 6 or more gives 25.
            float damage = (float) Math.max(25.0, 40.0 - (dist * 2.5));
            AwakeningSystem.applyAwakeningDamage(player, e, damage);
            // Passes (1,0,0) as the fallback for normalizeOrFallback, which covers a target
            // sitting at the center. The push uses the first and third parts of the scaled vector
            // with a fixed middle value of 0.35.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(center), new Vec3(1, 0, 0)).m_82490_(0.6);
            e.m_5997_(away.f_82479_, 0.35, away.f_82481_);
        }
        AwakeningPresentation.playSound(player.m_9236_(), BlockPos.m_274446_(center), BURST_SND, 1.4f, 0.8f);
    }

    /**
     * Returns the candidate with the lowest player.m_20280_ value, or null when the filtered list
     * is empty.
     */
    private LivingEntity findNearestTarget(ServerPlayer player, double range) {
        List<LivingEntity> list = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> AwakeningTargetFilter.isValidEnemyTarget(player, e));
        return list.stream().sorted(Comparator.comparingDouble(player::m_20280_)).findFirst().orElse(null);
    }

    /**
     * Uses the same enemy filter as the finisher, but the box comes from the player's own bounds
     * widened by range.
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
