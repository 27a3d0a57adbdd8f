/*
 * Runs a timed awakening whose 450-tick run is split by elapsed time into a 30-tick opening, a
 * 400-tick active shrine and a closing burst. activate opens it with sound, particles, a stun and
 * a push on nearby entities. Each tick call works out the elapsed time from the context's end
 * time, then buffs the caster, runs shrineAura, or triggers executeCleaveBurst once the burst
 * phase begins. shrineAura sends debuff and curse-power pulses and calls autoDismantle at an
 * interval set by kill stacks. The state read from context.data() is activeUntilGameTime,
 * sukunaKillStacks and phase; end strips the caster's effects and may also fire the cleave.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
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
 * Sukuna Second Awakening: "Malevolent Shrine" (CT-1)
 *
 * Features:
 *  - Shrine aura applying debuffs to nearby enemies
 *  - Periodic auto-dismantle slashes AoE damage to nearby enemies
 *  - Kill-driven stacks: more kills = more frequent dismantles + higher damage
 *  - Restores curse power per enemy caught in the shrine
 *  - Terminal cleave burst at expiry
 */
public class SukunaSecondAwakening implements AwakeningDefinition {

    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "sukuna_malevolent_shrine");
    /**
     * UNLOCK is what unlockAdvancement returns, and ID is what id returns.
     */
    private static final ResourceLocation UNLOCK =
            new ResourceLocation("jujutsucraftaddon", "sukuna_awakening_unlock");

    /**
     * OPEN_SND plays only in activate, STAND_SND on the first active tick, SLASH_SND once per
     * dismantle round that finds targets, and BURST_SND at the burst and again, quieter, in end.
     */
    private static final ResourceLocation OPEN_SND = new ResourceLocation("jujutsucraftaddon", "sukunaawaken2");
    private static final ResourceLocation STAND_SND = new ResourceLocation("jujutsucraftaddon", "standproudsukuna");
    private static final ResourceLocation SLASH_SND = new ResourceLocation("jujutsucraftaddon", "ryomensukuna");
    private static final ResourceLocation BURST_SND = new ResourceLocation("jujutsucraftaddon", "laughsukuna");

    private static final int OPEN_TICKS = 30;
    private static final int ACTIVE_TICKS = 400;
    private static final int BURST_TICKS = 20;
    /**
     * TOTAL is 30 + 400 + 20 = 450. tick subtracts it from activeUntilGameTime to find the start,
     * so changing any phase length moves every phase boundary.
     */
    private static final int TOTAL = OPEN_TICKS + ACTIVE_TICKS + BURST_TICKS;

    /* Dismantle aura tuning */
    private static final int AUTO_DISMANTLE_BASE = 15;
    /**
     * The dismantle range of 14 is wider than the shrine radius of 12, so slashes can reach
     * entities that the debuff pulse misses.
     */
    private static final double AUTO_DISMANTLE_RANGE = 14.0;
    /**
     * This is base damage per hit, multiplied in autoDismantle by 1 + 0.08 per kill stack.
     */
    private static final float AUTO_DISMANTLE_DMG = 28.0f;
    private static final double SHRINE_RADIUS = 12.0;

    @Override public ResourceLocation id() { return ID; }
    @Override public String displayName() { return "Malevolent Shrine"; }
    @Override public int requiredCtId() { return 1; }
    @Override public ResourceLocation unlockAdvancement() { return UNLOCK; }
    @Override public int durationTicks() { return TOTAL; }

    /**
     * Runs once when the awakening starts and has no timing of its own; all later phase changes
     * come from tick.
     */
    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "sukuna_shrine_open");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), OPEN_SND, 1.4f, 0.9f);

        if (player.m_9236_() instanceof ServerLevel level) {
            // Opening particle bursts around the caster
            level.m_8767_(particle(ParticleTypes.f_123799_),
                    player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(),
                    140, 7.0, 0.2, 7.0, 0.01);
            level.m_8767_(particle(ParticleTypes.f_123765_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                    80, 5.5, 1.5, 5.5, 0.02);
            level.m_8767_(particle(ParticleTypes.f_123755_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                    60, 6.0, 2.5, 6.0, 0.01);
            level.m_8767_(particle(ParticleTypes.f_123813_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                    6, 0.6, 0.6, 0.6, 0.0);
            level.m_8767_(particle(ParticleTypes.f_123797_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    50, 4.0, 2.5, 4.0, 0.04);
        }

        // Stun and push nearby enemies
        for (LivingEntity entity : nearbyEnemies(player, 14.0)) {
            // Stun for 60 ticks at amplifier 1, with the three MobEffectInstance display flags all
            // off.
            entity.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 60, 1, false, false, false));
            // The direction runs from the caster to the entity, with a +X fallback passed in, and
            // is scaled to 0.7. Only its X and Z go to m_5997_, while the vertical part is fixed
            // at 0.25.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(
                    entity.m_20182_().m_82546_(player.m_20182_()),
                    new Vec3(1.0, 0.0, 0.0)).m_82490_(0.7);
            entity.m_5997_(away.f_82479_, 0.25, away.f_82481_);
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // The start is rebuilt from the stored end time rather than kept as state. An end time of
        // 1000, for example, gives a start of 550.
        long start = context.data().activeUntilGameTime - durationTicks();
        // Clamped at zero, so a clock still before the computed start counts as the opening phase.
        // The value is cast to int after clamping.
        int elapsed = (int) Math.max(0L, context.now() - start);
        int stacks = context.data().sukunaKillStacks;

        if (elapsed < OPEN_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "sukuna_shrine_open");
            // These effects last only 10 and 5 ticks and are applied again every tick, so they
            // stay up only while this phase lasts.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 3, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
            return;
        }

        int activeElapsed = elapsed - OPEN_TICKS;
        // The active window covers elapsed 30 to 429, which makes activeElapsed run from 0 to 399.
        if (elapsed < OPEN_TICKS + ACTIVE_TICKS) {
            // The stand sound plays only on the tick where elapsed is exactly 30.
            if (activeElapsed == 0) {
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), STAND_SND, 1.0f, 1.0f);
            }
            AwakeningPresentation.setPhase(player, context.vars(), "sukuna_shrine_active");
            // Each of the four caster effects is given a 10-tick duration and applied again each
            // active tick, so they lapse soon after the phase changes.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 2, false, false, false));
            shrineAura(player, activeElapsed, stacks);
            return;
        }

        // The cleave runs only while the stored phase is not the burst name. Once that phase is
        // recorded, later ticks in the last 20 skip it.
        if (!"sukuna_shrine_burst".equals(context.data().phase)) {
            AwakeningPresentation.setPhase(player, context.vars(), "sukuna_shrine_burst");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), BURST_SND, 1.2f, 0.85f);
            executeCleaveBurst(player, stacks);
        }
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // All five effects used by the open and active phases are removed, whichever way the run
        // ended.
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19596_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19597_));
        player.m_21195_(effect(MobEffects.f_19617_));
        // Only a non-COMPLETED end fires the cleave here, and only before the burst phase. A run
        // in that phase got its cleave from tick, so skipping it here avoids a second one.
        if (reason != EndReason.COMPLETED && !"sukuna_shrine_burst".equals(context.data().phase)) {
            executeCleaveBurst(player, context.data().sukunaKillStacks);
        }

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_123799_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    30, 3.5, 2.0, 3.5, 0.02);
            level.m_8767_(particle(ParticleTypes.f_123755_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                    20, 2.5, 1.5, 2.5, 0.01);
        }
        // This quieter burst sound plays on every end, including after a cleave that tick has
        // already fired.
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), BURST_SND, 0.6f, 0.8f);
    }

    /* ---------- Shrine aura ---------- */

    private void shrineAura(ServerPlayer player, int elapsed, int stacks) {
        // On a non-server level the shrine does nothing: no particles, debuffs, curse-power
        // restore or dismantles.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Ambient shrine particles
        level.m_8767_(particle(ParticleTypes.f_123799_),
                player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(),
                12, 4.5, 0.3, 4.5, 0.005);
        level.m_8767_(particle(ParticleTypes.f_123765_),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                6, 3.0, 0.5, 3.0, 0.01);

        // Every 10 ticks: debuff all enemies in the shrine
        if (elapsed % 10 == 0) {
            // Both debuff amplifiers rise from 1 to 2 once the caster holds 5 or more kill stacks.
            int witherAmp = stacks >= 5 ? 2 : 1;
            int slowAmp = stacks >= 5 ? 2 : 1;
            // The target list is built again on each 10-tick pulse, so entities that step in or
            // out are picked up on the next pulse.
            List<LivingEntity> enemies = nearbyEnemies(player, SHRINE_RADIUS);
            for (LivingEntity e : enemies) {
                e.m_7292_(new MobEffectInstance(effect(MobEffects.f_19615_), 50, witherAmp, false, false, false));
                e.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 40, slowAmp, false, false, false));
                level.m_8767_(particle(ParticleTypes.f_123755_),
                        e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 5, 0.3, 0.4, 0.3, 0.01);
            }
            if (!enemies.isEmpty()) {
                // Each caught entity restores 14 curse power per pulse, so three entities give 42.
                // Nothing is restored when none are caught.
                AwakeningSystem.restoreCursePower(player, 14.0 * enemies.size());
            }
        }

        // Auto-dismantle: interval shrinks with more stacks
        int autoInterval = Math.max(8, AUTO_DISMANTLE_BASE - stacks / 3);
        // The interval is 15 minus stacks / 3 using integer division, with a floor of 8. For
        // example, 7 stacks give 15 - 2 = 13, and 21 or more stacks give 8. activeElapsed 0 always
        // fires.
        if (elapsed % autoInterval == 0) {
            autoDismantle(player, stacks, level);
        }

        // An extra particle ring is sent every 20 active ticks.
        if (elapsed % 20 == 0) {
            level.m_8767_(particle(ParticleTypes.f_123797_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    15, 3.5, 1.5, 3.5, 0.03);
        }
    }

    /* ---------- Auto-dismantle: hits nearby enemies with slashes ---------- */

    private void autoDismantle(ServerPlayer owner, int stacks, ServerLevel level) {
        // With no entity in range, the round ends here, skipping damage and the slash sound.
        List<LivingEntity> targets = nearbyEnemies(owner, AUTO_DISMANTLE_RANGE);
        if (targets.isEmpty()) return;

        // Each stack adds 8%, so 5 stacks give 1.4 and 28 × 1.4 = 39.2 damage per hit.
        float killMult = 1.0f + stacks * 0.08f;

        // Strike every target in range
        for (LivingEntity target : targets) {
            // The slash is centred at half the target's height above its position, where m_20206_
            // supplies the height.
            Vec3 tp = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);

            // Slash effect at each target position
            level.m_8767_(particle(ParticleTypes.f_123797_),
                    tp.f_82479_, tp.f_82480_, tp.f_82481_, 20, 0.5, 0.6, 0.5, 0.04);
            level.m_8767_(particle(ParticleTypes.f_123766_),
                    tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_, 4, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(particle(ParticleTypes.f_123799_),
                    tp.f_82479_, tp.f_82480_, tp.f_82481_, 10, 0.4, 0.5, 0.4, 0.01);

            // Damage AoE around target
            AABB slashArea = new AABB(
                    tp.f_82479_ - 2.5, tp.f_82480_ - 2.0, tp.f_82481_ - 2.5,
                    tp.f_82479_ + 2.5, tp.f_82480_ + 2.0, tp.f_82481_ + 2.5);
            // Each target gets its own 5×4×5 box. An entity inside several boxes is hit once per
            // box in the same round, and so can take many times the per-hit damage.
            for (LivingEntity e : level.m_45976_(LivingEntity.class, slashArea)) {
                // Only the owner and entities that fail m_6084_ are skipped, so bystanders inside
                // a box are hit too.
                if (e == owner || !e.m_6084_()) continue;
                AwakeningSystem.applyAwakeningDamage(owner, e, AUTO_DISMANTLE_DMG * killMult);
            }
        }

        AwakeningPresentation.playSound(owner.m_9236_(), owner.m_20183_(), SLASH_SND, 0.7f, 1.0f);
    }

    /* ---------- Terminal cleave burst ---------- */

    private void executeCleaveBurst(ServerPlayer player, int stacks) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // The cleave scales more gently, at 6% per stack, so 5 stacks give 1.3.
        float killMult = 1.0f + stacks * 0.06f;

        // Shrine collapse: everything bursts outward
        level.m_8767_(particle(ParticleTypes.f_123813_),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                10, 0.7, 0.7, 0.7, 0.0);
        level.m_8767_(particle(ParticleTypes.f_123799_),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                140, 9.0, 3.5, 9.0, 0.03);
        level.m_8767_(particle(ParticleTypes.f_123765_),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                80, 7.0, 3.5, 7.0, 0.04);
        level.m_8767_(particle(ParticleTypes.f_123766_),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                20, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(particle(ParticleTypes.f_123797_),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                100, 8.0, 4.0, 8.0, 0.04);

        // The box reaches 18 blocks out on X and Z and 6 up and down, so a corner lies about 26
        // blocks away.
        AABB box = new AABB(
                player.m_20185_() - 18, player.m_20186_() - 6, player.m_20189_() - 18,
                player.m_20185_() + 18, player.m_20186_() + 6, player.m_20189_() + 18);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == player || !e.m_6084_()) continue;
            double dist = e.m_20182_().m_82554_(player.m_20182_());
            // Damage falls by 1.7 per block of distance and bottoms out at 50 from about 17.6
            // blocks on. At 10 blocks with 5 stacks: 80 - 17 = 63, times 1.3 gives 81.9.
            float damage = (float) Math.max(50.0, 80.0 - dist * 1.7) * killMult;
            AwakeningSystem.applyAwakeningDamage(player, e, damage);
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(
                    e.m_20182_().m_82546_(player.m_20182_()),
                    new Vec3(1.0, 0.0, 0.0)).m_82490_(0.8);
            // The push matches activate's but is stronger, 0.8 outward and 0.35 upward.
            e.m_5997_(away.f_82479_, 0.35, away.f_82481_);
        }
    }

    /* ---------- Helpers ---------- */

    private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
        // Every living entity except the caster and those failing m_6084_ counts as an enemy here;
        // no team or ally check is made.
        return player.m_9236_().m_45976_(LivingEntity.class,
                        player.m_20191_().m_82400_(range)).stream()
                .filter(e -> e != player && e.m_6084_())
                .toList();
    }

    /* ---------- Non-null checks ---------- */

    @Nonnull
    private static MobEffect effect(@Nonnull MobEffect e) { return Objects.requireNonNull(e); }

    /**
     * These wrappers return their argument and throw NullPointerException if it is null, so a
     * missing effect or particle type fails at the call.
     */
    @Nonnull
    private static SimpleParticleType particle(@Nonnull SimpleParticleType p) { return Objects.requireNonNull(p); }
}
