/*
 * Runs a timed awakening as a phase machine driven by elapsed game time. activate fires an opening
 * particle burst and damages nearby entities. tick derives the elapsed time from the stored end
 * time and picks the phase on every call. end strips the phase effects and may fire the collapse
 * barrage. The phase tag set through AwakeningPresentation.setPhase and read back from
 * context.data().phase is the state that tick and end share to decide whether the barrage has
 * already run.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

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
 * Nanami Kento — Overtime Mode (awakening for ct_id = 13).
 *
 * Phases:
 *   0..24:   ENTER    — charge-up
 *   25..424: OVERTIME — buffs, curse power restored every 8 ticks,
 *                       native cooldowns cleared every 80 ticks, orbiting trail
 *   425+:    COLLAPSE — one 3-slash barrage with knockback, then slowdown
 */
public class NanamiAwakening implements AwakeningDefinition {

    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "nanami_overtime");

    private static final ResourceLocation UNLOCK        = new ResourceLocation("jujutsucraftaddon", "nanami_awakening_unlock");
    private static final ResourceLocation ENTER_SND     = new ResourceLocation("jujutsucraftaddon", "nanamiawaken");
    private static final ResourceLocation OVERTIME_SND  = new ResourceLocation("jujutsucraftaddon", "overtime");
    private static final ResourceLocation COLLAPSE_SND  = new ResourceLocation("jujutsucraftaddon", "nanamislash");

    private static final int ENTER_TICKS    = 25;
    private static final int OVERTIME_TICKS = 400;
    private static final int COLLAPSE_TICKS = 40;
    /**
     * TOTAL is 25 + 400 + 40 = 465 ticks. tick recovers the start time from it, so changing any
     * phase length moves every phase boundary together.
     */
    private static final int TOTAL          = ENTER_TICKS + OVERTIME_TICKS + COLLAPSE_TICKS;

    @Override public ResourceLocation id()               { return ID; }
    @Override public String displayName()                { return "Overtime Mode"; }
    /**
     * Only casters with technique id 13 qualify for this awakening.
     */
    @Override public int requiredCtId()                  { return 13; }
    @Override public ResourceLocation unlockAdvancement(){ return UNLOCK; }
    @Override public int durationTicks()                 { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "nanami_overtime_enter");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), ENTER_SND, 1.2F, 1.0F);

        // The position is read once, so all particles and the damage box share one center even if
        // the player moves during the call.
        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();

        if (player.m_9236_() instanceof ServerLevel sl) {
            // Burst around the player
            sl.m_8767_(particle(ParticleTypes.f_123747_), px, py + 1.0, pz, 6, 0.3, 0.5, 0.3, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_123797_), px, py + 1.2, pz, 80, 2.5, 1.5, 2.5, 0.05);
            sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1.0, pz, 60, 2.0, 2.0, 2.0, 0.05);

            // 10 spokes radiating outward
            for (int spoke = 0; spoke < 10; spoke++) {
                // The spokes are 36° apart, and each places points at radii 1.5 to 7.5, rising
                // 0.05 per step.
                double spokeAngle = 2 * Math.PI * spoke / 10.0;
                for (int step = 1; step <= 5; step++) {
                    double r = step * 1.5;
                    sl.m_8767_(ParticleTypes.f_123809_,
                            px + Math.cos(spokeAngle) * r,
                            py + 1.0 + step * 0.05,
                            pz + Math.sin(spokeAngle) * r,
                            2, 0.05, 0.07, 0.05, 0.04);
                }
            }

            // 3 lines 120° apart
            for (int arc = 0; arc < 3; arc++) {
                double arcAngle = 2 * Math.PI * arc / 3.0;
                for (int step = 0; step < 8; step++) {
                    // The radii run from 1.0 to 7.3 across the eight steps.
                    double r = 1.0 + step * 0.9;
                    sl.m_8767_(ParticleTypes.f_123766_,
                            px + Math.cos(arcAngle) * r,
                            py + 1.0 + step * 0.04,
                            pz + Math.sin(arcAngle) * r,
                            1, 0.1, 0.06, 0.1, 0.0);
                }
            }

            // Ring at radius 7
            for (int i = 0; i < 24; i++) {
                // The 24 points put one every 15° on the radius-7 ring.
                double a = 2 * Math.PI * i / 24.0;
                sl.m_8767_(ParticleTypes.f_123797_,
                        px + Math.cos(a) * 7.0, py + 1.1, pz + Math.sin(a) * 7.0,
                        2, 0.15, 0.1, 0.15, 0.10);
            }
        }

        // Initial pressure wave on nearby enemies
        AABB box = new AABB(px - 8, py - 3, pz - 8, px + 8, py + 3, pz + 8);
        // The box spans 16 by 6 by 16 blocks around the player, so its corners reach about 11.3
        // blocks horizontally. sl is bound again here because the earlier pattern variable is
        // scoped to its own if.
        if (player.m_9236_() instanceof ServerLevel sl) {
            for (LivingEntity e : sl.m_45976_(LivingEntity.class, box)) {
                // Skips the caster and any entity that fails the m_6084_ check, so the caster
                // never damages itself.
                if (e == player || !e.m_6084_()) continue;
                AwakeningSystem.applyAwakeningDamage(player, e, 20.0F);
                // Each hit target gets a 60-tick effect at amplifier 1, with all three boolean
                // flags false.
                e.m_7292_(new MobEffectInstance(effect(MobEffects.f_19613_), 60, 1, false, false, false));
                sl.m_8767_(ParticleTypes.f_123797_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 10, 0.4, 0.4, 0.4, 0.15);
                sl.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 2, 0.25, 0.1, 0.25, 0.0);
            }
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // start = activeUntilGameTime − 465. For example, activeUntil 1465 and now 1000 give start
        // 1000 and elapsed 0, and at now 1025 elapsed reaches 25 and overtime begins.
        long start = context.data().activeUntilGameTime - durationTicks();
        // Clamped at 0, so a clock reading earlier than start stays in the enter phase.
        int elapsed = (int) Math.max(0L, context.now() - start);

        if (elapsed < ENTER_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "nanami_overtime_enter");
            // The 5-tick duration is renewed on every enter tick, so the effect lasts only while
            // the enter phase keeps ticking.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 3, false, false, false));
            return;
        }

        if (elapsed < ENTER_TICKS + OVERTIME_TICKS) {
            // The overtime sound plays only on the tick where elapsed is exactly 25.
            if (elapsed == ENTER_TICKS) {
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), OVERTIME_SND, 1.0F, 1.0F);
            }
            AwakeningPresentation.setPhase(player, context.vars(), "nanami_overtime_active");
            // Each effect is reapplied every tick with a 10-tick duration, so it lapses within 10
            // ticks once overtime stops refreshing it. end removes these effects immediately.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 1, false, false, false));

            // The multiples of 8 inside 25..424 run from 32 to 424, so restoreCursePower is called
            // 50 times with 18.0 each.
            if (elapsed % 8 == 0) AwakeningSystem.restoreCursePower(player, 18.0);
            // Cooldowns are cleared at elapsed 80, 160, 240, 320 and 400, five times in all.
            if (elapsed % 80 == 0) AwakeningSystem.clearNativeCooldowns(player);

            ratioTrail(player, elapsed);
            return;
        }

        // COLLAPSE phase: barrage fires once, on entering the phase
        if (!"nanami_overtime_collapse".equals(context.data().phase)) {
            AwakeningPresentation.setPhase(player, context.vars(), "nanami_overtime_collapse");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), COLLAPSE_SND, 1.4F, 0.9F);
            executeCollapseBarrage(player);
        }
        // The slowdown effect uses amplifier 0 and is renewed on each collapse tick with a 5-tick
        // duration.
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // These four removals cover the three overtime effects and the collapse effect, and they
        // run for every end reason.
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19617_));
        player.m_21195_(effect(MobEffects.f_19597_));

        // Any ending other than COMPLETED runs the barrage unless the collapse phase already fired
        // it, so it also fires when the cast is cut short before the collapse phase.
        if (reason != EndReason.COMPLETED && !"nanami_overtime_collapse".equals(context.data().phase)) executeCollapseBarrage(player);

        // The closing visuals and the quieter, lower-pitched replay of the entry sound run for
        // every end reason.
        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
        if (player.m_9236_() instanceof ServerLevel sl) {

            sl.m_8767_(particle(ParticleTypes.f_123797_), px, py + 1.3, pz, 30, 2.0, 1.0, 2.0, 0.05);
            sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1.0, pz, 20, 1.5, 1.5, 1.5, 0.04);

            // There are 16 points, 22.5° apart, on a radius-2.5 ring placed 0.8 above the feet.
            for (int i = 0; i < 16; i++) {
                double a = 2 * Math.PI * i / 16.0;
                sl.m_8767_(ParticleTypes.f_123766_,
                        px + Math.cos(a) * 2.5, py + 0.8, pz + Math.sin(a) * 2.5,
                        1, 0.1, 0.05, 0.1, 0.0);
            }
        }
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), ENTER_SND, 0.7F, 0.8F);
    }

    /** Overtime trail: three orbiting particles 120° apart, a central burst and random scatter. */
    private void ratioTrail(ServerPlayer player, int elapsed) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();

        // This is gated on the player field f_19797_ rather than elapsed, so draws happen on every
        // third value of that counter while the angle still comes from elapsed.
        if (player.f_19797_ % 3 == 0) {
            // The angle advances 0.22 rad per elapsed tick. For example, elapsed 30 gives 6.6 mod
            // 2π ≈ 0.317 rad.
            double angle = (elapsed * 0.22) % (2.0 * Math.PI);
            for (int i = 0; i < 3; i++) {
                double a = angle + 2.0 * Math.PI * i / 3.0;
                sl.m_8767_(ParticleTypes.f_123797_,
                        px + Math.cos(a) * 1.1, py + 1.1, pz + Math.sin(a) * 1.1,
                        1, 0.05, 0.05, 0.05, 0.03);
            }
        }

        if (player.f_19797_ % 4 == 0) {
            sl.m_8767_(particle(ParticleTypes.f_123797_), px, py + 1.3, pz, 2, 0.3, 0.2, 0.3, 0.03);
            sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 0.8, pz, 2, 0.2, 0.3, 0.2, 0.01);
            // Random scatter around the player
            for (int i = 0; i < 4; i++) {
                double a = Math.random() * Math.PI * 2;
                // The scatter distance lies between 0.5 and 2.5 blocks.
                double dist = 0.5 + Math.random() * 2.0;
                sl.m_8767_(ParticleTypes.f_123809_,
                        px + Math.cos(a) * dist, py + 1.0 + Math.random() * 0.5, pz + Math.sin(a) * dist,
                        1, 0.03, 0.03, 0.03, 0.04);
            }
        }
    }

    /**
     * Draws a fan of three slashes along the player's facing, concentric rings and a random burst.
     * It then deals 28 damage to, and knocks back, each living entity in a 20 by 8 by 20 box other
     * than the caster. It returns early, doing nothing, when the level is not a ServerLevel.
     */
    private void executeCollapseBarrage(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
        Vec3 look = player.m_20154_();

        sl.m_8767_(particle(ParticleTypes.f_123747_), px, py + 1.0, pz, 10, 0.5, 0.5, 0.5, 0.0);

        // 3-slash fan
        double[] slashAngles = {-0.7, 0.0, 0.7};
        for (double offset : slashAngles) {
            // atan2(z, x) of the look vector gives the horizontal heading in the same convention
            // as the cos-to-x, sin-to-z placement below. Offset 0 therefore lines up with the
            // facing, and ±0.7 rad spreads the side slashes about 40° to each side.
            double sweepAngle = Math.atan2(look.f_82481_, look.f_82479_) + offset;
            for (int step = 0; step < 12; step++) {
                // The slash reach runs from 0.8 to 9.05 blocks over the 12 steps.
                double r = 0.8 + step * 0.75;
                sl.m_8767_(ParticleTypes.f_123766_,
                        px + Math.cos(sweepAngle) * r, py + 1.1 + step * 0.04, pz + Math.sin(sweepAngle) * r,
                        1, 0.12, 0.07, 0.12, 0.0);
                sl.m_8767_(ParticleTypes.f_123797_,
                        px + Math.cos(sweepAngle) * r, py + 1.0 + step * 0.04, pz + Math.sin(sweepAngle) * r,
                        1, 0.1, 0.1, 0.1, 0.12);
            }
        }

        // Rings at radius 8 and 6
        for (int i = 0; i < 48; i++) {
            double a = 2 * Math.PI * i / 48.0;
            sl.m_8767_(ParticleTypes.f_123797_,
                    px + Math.cos(a) * 8.0, py + 1.1, pz + Math.sin(a) * 8.0,
                    2, 0.15, 0.1, 0.15, 0.10);
        }
        for (int i = 0; i < 32; i++) {
            double a = 2 * Math.PI * i / 32.0;
            sl.m_8767_(ParticleTypes.f_123766_,
                    px + Math.cos(a) * 6.0, py + 0.3, pz + Math.sin(a) * 6.0,
                    1, 0.1, 0.05, 0.1, 0.0);
        }

        // Ring at radius 5
        for (int i = 0; i < 24; i++) {
            double a = 2 * Math.PI * i / 24.0;
            sl.m_8767_(ParticleTypes.f_123809_,
                    px + Math.cos(a) * 5.0, py + 1.0, pz + Math.sin(a) * 5.0,
                    2, 0.1, 0.15, 0.1, 0.05);
        }

        // Random burst around the player
        for (int i = 0; i < 16; i++) {
            double a = Math.random() * Math.PI * 2;
            // The burst radius lies between 1 and 9 blocks.
            double r = 1.0 + Math.random() * 8.0;
            sl.m_8767_(ParticleTypes.f_123810_,
                    px + Math.cos(a) * r, py + 0.5 + Math.random() * 2.0, pz + Math.sin(a) * r,
                    1, 0.1, 0.15, 0.1, 0.03);
        }

        // This box is wider and taller than the opening wave's 16 by 6 box, so the barrage can hit
        // entities the entry burst missed.
        AABB box = new AABB(px - 10, py - 4, pz - 10, px + 10, py + 4, pz + 10);
        for (LivingEntity e : sl.m_45976_(LivingEntity.class, box)) {
            if (e == player || !e.m_6084_()) continue;
            AwakeningSystem.applyAwakeningDamage(player, e, 28.0F);
            // The direction runs from the player to the target, with (1,0,0) passed to the helper
            // as the fallback, and is scaled by 0.6.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(
                    e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1, 0, 0)).m_82490_(0.6);
            // Only the x and z of the scaled direction are used. The vertical value is fixed at
            // 0.25, so every hit gets the same lift whatever its height.
            e.m_5997_(away.f_82479_, 0.25, away.f_82481_);
            sl.m_8767_(ParticleTypes.f_123797_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 12, 0.4, 0.4, 0.4, 0.15);
            sl.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 2, 0.25, 0.1, 0.25, 0.0);
        }
    }

    private static @Nonnull MobEffect effect(@Nonnull MobEffect e) { return Objects.requireNonNull(e); }
    private static @Nonnull SimpleParticleType particle(@Nonnull SimpleParticleType p) { return Objects.requireNonNull(p); }
}
