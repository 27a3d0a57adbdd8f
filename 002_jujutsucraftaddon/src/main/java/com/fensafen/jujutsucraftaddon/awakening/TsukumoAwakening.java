/*
 * Runs a timed three-phase awakening for one player. Activation pulls nearby living entities
 * inward. A long powered phase then refreshes short effects, restores curse power and draws a
 * rotating particle trail. A final collapse damages and repels everything in a wide box. tick()
 * keeps no counter of its own: it rebuilds elapsed time from the stored end game time minus the
 * fixed total, so phase choice assumes that end time was set as activation time plus
 * durationTicks(). The stored phase name works as a once-only flag for the collapse, and end()
 * checks the same flag, so an early end never repeats a collapse that has already fired.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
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

public class TsukumoAwakening implements AwakeningDefinition {
    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "tsukumo_star_rage");

    private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon", "tsukumo_awakening_unlock");
    private static final ResourceLocation SURGE_SND = new ResourceLocation("jujutsucraftaddon", "tsukumoawaken");
    private static final ResourceLocation COLLAPSE_SND = new ResourceLocation("jujutsucraftaddon", "infinitemass");

    private static final int SURGE_TICKS    = 25;
    private static final int POWER_TICKS    = 400;
    private static final int COLLAPSE_TICKS = 40;
    /**
     * 25 + 400 + 40 = 465 ticks, which tick() splits into surge (elapsed 0–24), power (25–424) and
     * collapse (425–464).
     */
    private static final int TOTAL          = SURGE_TICKS + POWER_TICKS + COLLAPSE_TICKS;

    @Override public ResourceLocation id()                 { return ID; }
    @Override public String displayName()                  { return "Star Rage Manifestation"; }
    @Override public int requiredCtId()                     { return 9; }
    @Override public ResourceLocation unlockAdvancement()   { return UNLOCK; }
    @Override public int durationTicks()                    { return TOTAL; }

    /**
     * Runs the opening burst in a single call: phase and sound first, then particles only in a
     * ServerLevel, then the pull, which runs whatever the level type.
     */
    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_surge");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SURGE_SND, 1.2f, 0.9f);

        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123747_), px, py + 1.0, pz, 8, 0.3, 0.5, 0.3, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1.0, pz, 80, 2.0, 2.0, 2.0, 0.06);
            sl.m_8767_(particle(ParticleTypes.f_175830_), px, py + 0.5, pz, 60, 2.5, 1.5, 2.5, 0.04);
            // Places 32 points 2π/32 (11.25°) apart on a radius-5 ring at foot height; the next
            // loop adds a radius-8 ring of 24 points, 15° apart.
            for (int i = 0; i < 32; i++) {
                double a = 2.0 * Math.PI * i / 32;
                sl.m_8767_(ParticleTypes.f_123813_, px + Math.cos(a) * 5.0, py + 0.2, pz + Math.sin(a) * 5.0, 1, 0.15, 0.05, 0.15, 0.0);
            }
            for (int i = 0; i < 24; i++) {
                double a = 2.0 * Math.PI * i / 24;
                sl.m_8767_(ParticleTypes.f_175830_, px + Math.cos(a) * 8.0, py + 0.8, pz + Math.sin(a) * 8.0, 2, 0.2, 0.4, 0.2, 0.15);
            }
        }

        // Every living entity other than the player within the inflated box is pulled toward the
        // player. The entity-to-player vector is normalized and scaled to 0.7, and a fixed 0.3 is
        // used for y. For example, an entity 4 blocks east is pushed 0.7 west. (1,0,0) is passed
        // as the fallback direction.
        for (LivingEntity e : nearbyEnemies(player, 10.0)) {
            Vec3 toward = TechniqueVectorHelper.normalizeOrFallback(player.m_20182_().m_82546_(e.m_20182_()), new Vec3(1, 0, 0)).m_82490_(0.7);
            e.m_5997_(toward.f_82479_, 0.3, toward.f_82481_);
            e.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 30, 2, false, false, false));
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // With TOTAL 465, an end time of 1465 gives start 1000, so game time 1030 is elapsed 30,
        // which falls in the power phase. The clamp at 0 keeps a time before start inside the
        // surge phase.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int) Math.max(0, context.now() - start);

        // This 5-tick effect only lasts while the surge phase keeps re-applying it every tick.
        if (elapsed < SURGE_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_surge");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 3, false, false, false));
            return;
        }
        if (elapsed < SURGE_TICKS + POWER_TICKS) {
            // Fires only on exactly elapsed 25; if that tick is not run, this cue is lost, but the
            // phase change below still happens.
            if (elapsed == SURGE_TICKS)
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SURGE_SND, 0.8f, 1.1f);
            AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_power");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 1, false, false, false));
            // Restores run at elapsed 32, 40, …, 424: 50 restores of 20, or 1000 in total.
            // Cooldowns clear at 100, 200, 300 and 400.
            if (elapsed % 8 == 0) AwakeningSystem.restoreCursePower(player, 20.0);
            if (elapsed % 100 == 0) AwakeningSystem.clearNativeCooldowns(player);
            gravityTrail(player, elapsed);
            return;
        }
        // When the stored phase already reads as the collapse name, the sound and burst are
        // skipped and only the slowing effect below is refreshed.
        if (!"tsukumo_star_rage_collapse".equals(context.data().phase)) {
            AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_collapse");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), COLLAPSE_SND, 1.5f, 0.85f);
            executeCollapse(player);
        }
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        player.m_21195_(effect(MobEffects.f_19596_));
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19617_));
        player.m_21195_(effect(MobEffects.f_19597_));
        // Any end other than COMPLETED still fires the collapse burst, unless the collapse phase in
        // tick() has already fired it. A COMPLETED end relies on that phase having fired it.
        if (reason != EndReason.COMPLETED && !"tsukumo_star_rage_collapse".equals(context.data().phase)) executeCollapse(player);

        // Closing visuals use the player's position at end time; the ring below has 16 points at
        // radius 2.5.
        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_175830_), px, py + 1.0, pz, 40, 2.0, 1.5, 2.0, 0.06);
            sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1.5, pz, 30, 2.0, 2.0, 2.0, 0.05);
            for (int i = 0; i < 16; i++) {
                double a = 2.0 * Math.PI * i / 16;
                sl.m_8767_(ParticleTypes.f_123755_, px + Math.cos(a) * 2.5, py + 0.3, pz + Math.sin(a) * 2.5, 1, 0.2, 0.3, 0.2, 0.01);
            }
        }
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SURGE_SND, 0.7f, 0.8f);
    }

    /**
     * Called on every power-phase tick, but throttled by player.f_19797_ rather than by elapsed,
     * so which ticks emit particles depends on that counter's parity.
     */
    private void gravityTrail(ServerPlayer player, int elapsed) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
        if (player.f_19797_ % 2 == 0) {
            // The six-spoke ring turns 0.18 rad per elapsed tick, wrapped into [0, 2π). At elapsed
            // 25 it starts at 4.5 rad, and one full turn takes about 35 ticks.
            double angle = elapsed * 0.18 % (2.0 * Math.PI); double r = 1.2;
            for (int i = 0; i < 6; i++) {
                double a = angle + 2.0 * Math.PI * i / 6;
                sl.m_8767_(ParticleTypes.f_175830_, px + Math.cos(a) * r, py + 0.9, pz + Math.sin(a) * r, 1, 0.0, 0.1, 0.0, 0.08);
            }
        }
        if (player.f_19797_ % 4 == 0) {
            sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1.3, pz, 4, 0.3, 0.4, 0.3, 0.02);
            for (int i = 0; i < 5; i++) {
                // Five scattered motes at random angles, 2 to 5 blocks out horizontally and 2.5 to
                // 3.5 blocks above the feet.
                double a = Math.random() * Math.PI * 2; double dist = 2.0 + Math.random() * 3.0;
                sl.m_8767_(ParticleTypes.f_123810_, px + Math.cos(a) * dist, py + 2.5 + Math.random(), pz + Math.sin(a) * dist, 1, 0.05, 0.0, 0.05, 0.02);
            }
        }
    }

    /**
     * Does nothing outside a ServerLevel, so neither the visuals nor the area damage happen there.
     */
    private void executeCollapse(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();

        sl.m_8767_(particle(ParticleTypes.f_123747_), px, py + 1.0, pz, 15, 0.6, 0.6, 0.6, 0.0);
        for (int i = 0; i < 80; i++) {
            // elev is drawn from [0, π], so sin(elev) is never negative. The 80 points therefore
            // fill a dome above the feet with radius 0.5 to 3.5.
            double a = Math.random() * Math.PI * 2, elev = Math.random() * Math.PI, r = 0.5 + Math.random() * 3.0;
            sl.m_8767_(ParticleTypes.f_175830_,
                    px + Math.cos(a) * Math.cos(elev) * r, py + Math.sin(elev) * r, pz + Math.sin(a) * Math.cos(elev) * r,
                    1, 0.0, 0.0, 0.0, 0.28);
        }

        for (int i = 0; i < 48; i++) {
            double a = 2.0 * Math.PI * i / 48;
            sl.m_8767_(ParticleTypes.f_175830_, px + Math.cos(a) * 5.0, py + 0.8, pz + Math.sin(a) * 5.0, 4, 0.2, 0.5, 0.2, 0.18);
        }
        for (int i = 0; i < 56; i++) {
            double a = 2.0 * Math.PI * i / 56;
            sl.m_8767_(ParticleTypes.f_123813_, px + Math.cos(a) * 9.0, py + 0.1, pz + Math.sin(a) * 9.0, 2, 0.2, 0.05, 0.2, 0.0);
        }
        for (int i = 0; i < 40; i++) {
            double a = 2.0 * Math.PI * i / 40;
            sl.m_8767_(ParticleTypes.f_123810_, px + Math.cos(a) * 14.0, py + 1.5, pz + Math.sin(a) * 14.0, 2, 0.4, 0.6, 0.4, 0.06);
        }

        // h runs 0..8 inclusive, so 9 points climb to 6.4 blocks while circling once at radius
        // 0.4.
        for (int h = 0; h <= 8; h++) {
            double a = 2.0 * Math.PI * h / 8;
            sl.m_8767_(ParticleTypes.f_175830_, px + Math.cos(a) * 0.4, py + h * 0.8, pz + Math.sin(a) * 0.4, 2, 0.1, 0.0, 0.1, 0.1);
        }
        for (int i = 0; i < 30; i++) {
            double a = Math.random() * Math.PI * 2, r = Math.random() * 10.0;
            sl.m_8767_(ParticleTypes.f_123755_, px + Math.cos(a) * r, py + 0.3, pz + Math.sin(a) * r, 1, 0.3, 0.5, 0.3, 0.02);
        }

        // The box reaches 14 horizontally and 5 vertically in each direction. It is a square, so
        // entities near its corners up to about 19.8 blocks away are still hit.
        AABB box = new AABB(px - 14, py - 5, pz - 14, px + 14, py + 5, pz + 14);
        for (LivingEntity e : sl.m_45976_(LivingEntity.class, box)) {
            // Each other living entity takes 52 damage and is pushed away at strength 1.0. Only x
            // and z of the scaled vector are used, with a fixed 0.5 upward, so entities far above
            // or below get a weaker horizontal push.
            if (e == player || !e.m_6084_()) continue;
            AwakeningSystem.applyAwakeningDamage(player, e, 52.0f);
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1, 0, 0)).m_82490_(1.0);
            e.m_5997_(away.f_82479_, 0.5, away.f_82481_);
            sl.m_8767_(ParticleTypes.f_123747_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 1, 0.2, 0.2, 0.2, 0.0);
            sl.m_8767_(ParticleTypes.f_175830_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 8, 0.3, 0.3, 0.3, 0.22);
        }
    }

    /**
     * The reach is the player's bounding box inflated by range on every axis, not a sphere. The
     * only filters are "not the player" and "alive".
     */
    private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
        return player.m_9236_().m_45976_(LivingEntity.class,
                player.m_20191_().m_82400_(range)).stream()
                .filter(e -> e != player && e.m_6084_()).toList();
    }

    /**
     * Guards registry values: a null argument throws NullPointerException here, before it reaches
     * effect or particle code.
     */
    @Nonnull private static MobEffect effect(@Nonnull MobEffect e) { return Objects.requireNonNull(e); }
    @Nonnull private static SimpleParticleType particle(@Nonnull SimpleParticleType p) { return Objects.requireNonNull(p); }
}
