/*
 * Drives a timed four-stage player ability. activate plays the opening sound and particle burst.
 * Each later tick call works out how many ticks have passed from ctx.data().activeUntilGameTime
 * and the fixed total length, then runs the stage that count falls in. The stages reapply short
 * status effects on every call, deal area damage through dismantleSlash, cleaveHit and
 * executeDashFinisher, and restore cursed energy through AwakeningSystem. All damage is scaled by
 * the kill stacks stored in ctx.data(), and the last stage checks the stored phase name so its
 * finisher runs once; end strips the six self-applied effects and plays a closing burst.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;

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

public class SukunaFirstAwakening implements AwakeningDefinition {

    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "sukuna_kingly_presence");
    private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon", "sukuna_awakening_unlock");

    // Sounds
    private static final ResourceLocation WAKEN_SND  = new ResourceLocation("jujutsucraftaddon", "sukunawaken1");   // activation shout
    private static final ResourceLocation SLASH_SND  = new ResourceLocation("jujutsucraftaddon", "ryomensukuna");   // slash hits
    private static final ResourceLocation LAUGH_SND  = new ResourceLocation("jujutsucraftaddon", "laughsukuna");    // execution moment
    private static final ResourceLocation CLEAVE_SND = new ResourceLocation("jujutsucraftaddon", "sukunawaken1");   // re-used for cleave

    // ── Timeline ──────────────────────────────────────────────────────────────
    // Windup    :   0 –  19   (1.0 s)
    // Dismantle :  20 – 199  (9.0 s)   Repeated Dismantle slashes around the player
    // Cleave    : 200 – 299  (5.0 s)   Heavy cleave hits with stun
    // Execution : 300 – 339  (2.0 s)   Teleport dash + strike
    // Total: 340 ticks (17 s)

    private static final int WINDUP_TICKS    = 20;
    private static final int DISMANTLE_TICKS = 180;
    private static final int CLEAVE_TICKS    = 100;
    private static final int FINISHER_TICKS  = 40;
    /**
     * Sums to 340. durationTicks returns it and tick subtracts it from the stored end time to find
     * the start tick, so changing any stage length shifts every later stage boundary.
     */
    private static final int TOTAL           = WINDUP_TICKS + DISMANTLE_TICKS + CLEAVE_TICKS + FINISHER_TICKS;

    // Dismantle slashes: every 8 ticks, AoE slash around the player
    private static final int   DISMANTLE_INTERVAL = 8;
    /**
     * Multiplied by the kill multiplier on each hit: 12 with no kills, 16.8 with five.
     */
    private static final float DISMANTLE_BASE_DMG = 12f;
    /**
     * Half the side of the cubic box searched around the player's middle, so the box is 7 units
     * wide on each axis.
     */
    private static final double DISMANTLE_RADIUS  = 3.5;

    // Cleave: wide AoE hit every 15 ticks
    private static final int    CLEAVE_INTERVAL = 15;
    /**
     * Half-width of the cleave box, giving a 9-wide cube. With an interval of 15 over the 100-tick
     * stage, hits land at cleave offsets 0, 15, …, 90, seven in all.
     */
    private static final double CLEAVE_RADIUS   = 4.5;

    @Override public ResourceLocation id()              { return ID; }
    @Override public String displayName()               { return "Cursed Blade"; }
    @Override public int requiredCtId()                 { return 1; }
    @Override public ResourceLocation unlockAdvancement(){ return UNLOCK; }
    @Override public int durationTicks()                { return TOTAL; }

    // ── Start ─────────────────────────────────────────────────────────────────

    @Override
    public void activate(ServerPlayer player, AwakeningContext ctx) {
        // Sets the windup phase name at once; tick sets the same name again on each windup call.
        AwakeningPresentation.setPhase(player, ctx.vars(), "sukuna_kingly_windup");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), WAKEN_SND, 1.3f, 1.0f);

        // The entry burst is only spawned when the player's level is a ServerLevel.
        if (player.m_9236_() instanceof ServerLevel level) {
            // Entry burst
            level.m_8767_(particle(ParticleTypes.f_123798_),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 50, 1.5, 1.5, 1.5, 0.05);
            level.m_8767_(particle(ParticleTypes.f_123797_),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 80, 2.5, 2.5, 2.5, 0.04);
            level.m_8767_(particle(ParticleTypes.f_123766_),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 12, 0, 0, 0, 0.0);
            level.m_8767_(particle(ParticleTypes.f_123799_),
                player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 40, 1.8, 1.8, 1.8, 0.02);
            level.m_8767_(particle(ParticleTypes.f_123813_),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 3, 0.2, 0.2, 0.2, 0.0);
        }
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick(ServerPlayer player, AwakeningContext ctx) {
        // elapsed is measured from activeUntilGameTime minus TOTAL, so stage boundaries line up
        // with activation only when that end time was set TOTAL ticks after it.
        long startGt   = ctx.data().activeUntilGameTime - durationTicks();
        // Clamped at zero, so a current time before the computed start falls into windup instead
        // of giving a negative count.
        int  elapsed   = (int) Math.max(0, ctx.now() - startGt);
        // Each stored kill adds 8% to all damage in this cast: 0 kills gives 1.0, 5 gives 1.4, 10
        // gives 1.8; this method applies no cap.
        int  kills     = ctx.data().sukunaKillStacks;
        // Kill stacks grant real damage bonus: 5 kills = +40% damage
        float killMult = 1f + kills * 0.08f;

        // ── Phase 1: Windup ───────────────────────────────────────────────────
        if (elapsed < WINDUP_TICKS) {
            // Windup covers elapsed 0–19 and deals no damage. Its two effects last 5 ticks and are
            // reapplied on every call, so they lapse shortly after the stage ends.
            AwakeningPresentation.setPhase(player, ctx.vars(), "sukuna_kingly_windup");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 3, false, false, false));
            return;
        }

        // Offset into the Dismantle stage. It is 0 on that stage's first tick, so the first slash
        // lands immediately.
        int dismantleElapsed = elapsed - WINDUP_TICKS;

        // ── Phase 2: Dismantle storm ──────────────────────────────────────────
        if (elapsed < WINDUP_TICKS + DISMANTLE_TICKS) {
            // True only when elapsed is exactly 20, the first Dismantle tick.
            if (elapsed == WINDUP_TICKS)
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SLASH_SND, 1.1f, 0.95f);

            // Dismantle covers elapsed 20–199. Slashes land at offsets 0, 8, …, 176, 23 in all.
            // Energy is restored on elapsed 20, 30, …, 190, which is 18 times for 324 in total.
            AwakeningPresentation.setPhase(player, ctx.vars(), "sukuna_kingly_slash");

            // Phase buffs
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 2, false, false, false));
            // Every buff here lasts 10 ticks and is refreshed on each call, so it persists only
            // while this stage keeps refreshing it, plus up to 10 ticks.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 0, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19605_), 10, 0, false, false, false));
            // 5+ kills add a stronger effect on top
            if (kills >= 5)
                player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 3, false, false, false));

            // Dismantle slash every N ticks — hits all around the player
            if (dismantleElapsed % DISMANTLE_INTERVAL == 0)
                dismantleSlash(player, killMult);

            // Cursed energy regen
            if (elapsed % 10 == 0) AwakeningSystem.restoreCursePower(player, 18.0);

            // Trail drawn on every Dismantle tick with the lighter particle counts.
            slashTrail(player, false);
            return;
        }

        // Offset into the Cleave stage: elapsed 200 gives 0.
        int cleaveElapsed = elapsed - WINDUP_TICKS - DISMANTLE_TICKS;

        // ── Phase 3: Malevolent Cleave ────────────────────────────────────────
        if (elapsed < WINDUP_TICKS + DISMANTLE_TICKS + CLEAVE_TICKS) {
            // Plays once, on the first Cleave tick.
            if (cleaveElapsed == 0)
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), CLEAVE_SND, 1.2f, 0.85f);

            AwakeningPresentation.setPhase(player, ctx.vars(), "sukuna_kingly_cleave");

            // Same effects as Dismantle's first four but at different amplifiers. Dismantle's
            // fifth effect and the kill-stack bonus are not applied in this stage.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 3, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 2, false, false, false));

            // Big cleave hit every N ticks
            if (cleaveElapsed % CLEAVE_INTERVAL == 0) {
                // Each hit also stuns every struck entity for 8 ticks, which is shorter than the
                // 15-tick gap between hits.
                cleaveHit(player, killMult);
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SLASH_SND, 0.8f, 0.8f);
            }

            // Energy is restored on elapsed 200, 208, …, 296: 13 times, 286 in total.
            if (elapsed % 8 == 0) AwakeningSystem.restoreCursePower(player, 22.0);
            slashTrail(player, true);
            return;
        }

        // ── Phase 4: Execution — Teleport dash + strike ───────────────────────
        // Only fires once per cast (phase lock)
        if (!"sukuna_kingly_dash".equals(ctx.data().phase)) {
            // Reached on the first call at elapsed 300 or later whose stored phase is not yet the
            // dash name. setPhase and the laugh sound run before the finisher, so they still
            // happen when no target is in range and the finisher does nothing.
            AwakeningPresentation.setPhase(player, ctx.vars(), "sukuna_kingly_dash");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), LAUGH_SND, 1.0f, 1.05f);
            executeDashFinisher(player, kills);
        }
        // Applied on every call in the final stage, including after the finisher has run; the
        // 5-tick duration keeps them only while calls continue.
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 2, false, false, false));
    }

    // ── End ───────────────────────────────────────────────────────────────────

    @Override
    public void end(ServerPlayer player, AwakeningContext ctx, EndReason reason) {
        // Removes the six effects the stages put on the player, whatever the end reason. The stun
        // that cleaveHit puts on targets is left to run out.
        player.m_21195_(effect(MobEffects.f_19596_));
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19597_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19617_));
        player.m_21195_(effect(MobEffects.f_19605_));
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_123797_),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 2.0, 2.0, 2.0, 0.04);
            level.m_8767_(particle(ParticleTypes.f_123798_),
                player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 15, 1.5, 1.5, 1.5, 0.03);
        }
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), LAUGH_SND, 0.6f, 0.8f);
    }

    // ── Dismantle single slash ────────────────────────────────────────────────
    // AoE slash around the player — small but frequent

    private void dismantleSlash(ServerPlayer player, float killMult) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // The center is the player's position raised by half of m_20206_. The box is a cube, so
        // its corners reach farther than the radius.
        Vec3 center = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);
        double r = DISMANTLE_RADIUS;
        AABB area = new AABB(center.f_82479_-r, center.f_82480_-r, center.f_82481_-r, center.f_82479_+r, center.f_82480_+r, center.f_82481_+r);
        // Every living entity in the box takes the same flat damage, except the player and any
        // entity failing m_6084_.
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, area)) {
            if (e == player || !e.m_6084_()) continue;
            AwakeningSystem.applyAwakeningDamage(player, e, DISMANTLE_BASE_DMG * killMult);
        }
        // Particles are spawned whether or not anything was hit.
        level.m_8767_(particle(ParticleTypes.f_123797_),
            center.f_82479_, center.f_82480_, center.f_82481_, 12, 0.5, 0.6, 0.5, 0.03);
        level.m_8767_(particle(ParticleTypes.f_123766_),
            center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 2, 0, 0, 0, 0.0);
    }

    // ── Cleave hit ────────────────────────────────────────────────────────────
    // Wide AoE hit, damage scales with the target's max health

    private void cleaveHit(ServerPlayer player, float killMult) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Vec3 center = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);
        double r = CLEAVE_RADIUS;
        AABB area = new AABB(center.f_82479_-r, center.f_82480_-r, center.f_82481_-r, center.f_82479_+r, center.f_82480_+r, center.f_82481_+r);
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, area)) {
            if (e == player || !e.m_6084_()) continue;
            // Damage grows by 12 per 20 of m_21233_ and is held between 25 and 70 before the kill
            // multiplier. A value of 20 gives 37, 50 gives 55, and 100 gives 85, capped to 70;
            // with 5 kills that 70 becomes 98.
            float dmg = (float) Math.min(70.0, Math.max(25.0, 25.0 + (e.m_21233_() / 20f) * 12.0f));
            AwakeningSystem.applyAwakeningDamage(player, e, dmg * killMult);
            // Heavy cleave stagger
            e.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 8, 0, false, false, false));
        }
        level.m_8767_(particle(ParticleTypes.f_123797_),
            center.f_82479_, center.f_82480_, center.f_82481_, 20, 0.6, 0.7, 0.6, 0.04);
        level.m_8767_(particle(ParticleTypes.f_123798_),
            center.f_82479_, center.f_82480_, center.f_82481_, 10, 0.5, 0.6, 0.5, 0.03);
        level.m_8767_(particle(ParticleTypes.f_123766_),
            center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 4, 0, 0, 0, 0.0);
    }

    // ── Execution finisher ────────────────────────────────────────────────────
    // Sukuna teleports to 6 points around the nearest target, striking at each,
    // with a heavier final strike.

    private void executeDashFinisher(ServerPlayer player, int kills) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Searches a box reaching 20 in each direction from the player's bounds. With no living
        // target the finisher does nothing at all, not even particles.
        LivingEntity target = findNearestTarget(player, 20.0);
        if (target == null) return;

        // Fixed once at the target's middle. All six points are laid out around this spot even if
        // the hits move the target.
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // Same formula as in tick, recomputed from the kill count passed in.
        float killMult = 1f + kills * 0.08f;
        // 6 teleport points around the target at medium range
        int steps = 6;

        for (int i = 0; i < steps; i++) {
            boolean finalStrike = (i == steps - 1);
            // Points are 60 degrees apart, starting at angle 0 on the +X side, at radius 1.6. The
            // sixth and heavier strike is at 300 degrees, where the player is left after the loop.
            double angle = i / (double) steps * Math.PI * 2.0;
            double dashDist = 1.6;
            Vec3 dashPos = targetPos.m_82520_(Math.cos(angle) * dashDist, 0, Math.sin(angle) * dashDist);

            // Teleport player
            player.m_6021_(dashPos.f_82479_, dashPos.f_82480_, dashPos.f_82481_);
            // The second call passes the same coordinates plus the current m_146908_ and m_146909_
            // values through f_8906_. All six moves happen inside this one call.
            player.f_8906_.m_9774_(dashPos.f_82479_, dashPos.f_82480_, dashPos.f_82481_, player.m_146908_(), player.m_146909_());

            // Slash particle at destination
            level.m_8767_(particle(ParticleTypes.f_123797_),
                dashPos.f_82479_, dashPos.f_82480_ + 0.5, dashPos.f_82481_,
                finalStrike ? 30 : 15, 0.5, 0.6, 0.5, 0.04);
            level.m_8767_(particle(ParticleTypes.f_123766_),
                dashPos.f_82479_, dashPos.f_82480_ + 0.5, dashPos.f_82481_,
                finalStrike ? 6 : 2, 0, 0, 0, 0.0);
            if (finalStrike) {
                level.m_8767_(particle(ParticleTypes.f_123813_),
                    dashPos.f_82479_, dashPos.f_82480_ + 0.5, dashPos.f_82481_, 4, 0.2, 0.2, 0.2, 0.0);
                level.m_8767_(particle(ParticleTypes.f_123798_),
                    dashPos.f_82479_, dashPos.f_82480_ + 0.5, dashPos.f_82481_, 20, 0.6, 0.7, 0.6, 0.05);
            }

            // Damage at dash destination
            float base = finalStrike ? 48f : 14f;
            // The box is 5 wide and 4 tall around each point. The target's middle is 1.6 from
            // every point at the same height, so it sits inside all six boxes and takes five hits
            // of 14 and one of 48. That is 118 before the multiplier, or 165.2 with 5 kills, and
            // other entities near the target can be hit several times too.
            AABB hitBox = new AABB(
                dashPos.f_82479_-2.5, dashPos.f_82480_-2.0, dashPos.f_82481_-2.5,
                dashPos.f_82479_+2.5, dashPos.f_82480_+2.0, dashPos.f_82481_+2.5);
            for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, hitBox)) {
                if (e == player || !e.m_6084_()) continue;
                AwakeningSystem.applyAwakeningDamage(player, e, base * killMult);
            }

            // Sound
            AwakeningPresentation.playSound(player.m_9236_(),
                BlockPos.m_274561_(dashPos.f_82479_, dashPos.f_82480_, dashPos.f_82481_),
                finalStrike ? SLASH_SND : WAKEN_SND, finalStrike ? 1.4f : 0.6f, finalStrike ? 0.8f : 1.3f);
        }

        // Final burst on target position
        level.m_8767_(particle(ParticleTypes.f_123813_),
            targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, 5, 0.3, 0.3, 0.3, 0.0);
        // The closing burst is centred on the stored target position, not on where the player ends
        // up.
        level.m_8767_(particle(ParticleTypes.f_123797_),
            targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, 50, 0.8, 1.0, 0.8, 0.05);
    }

    // ── Slash particle trail ──────────────────────────────────────────────────

    private void slashTrail(ServerPlayer player, boolean cleave) {
        // Skipped when the level is not a ServerLevel.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(particle(ParticleTypes.f_123797_),
            player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), cleave ? 12 : 8, 0.4, 0.6, 0.4, 0.02);
        level.m_8767_(particle(ParticleTypes.f_123798_),
            player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), cleave ? 6 : 4, 0.25, 0.35, 0.25, 0.03);
        // The third particle is added only when player.f_19797_ is divisible by 5 during Dismantle
        // or by 8 during Cleave.
        if (player.f_19797_ % (cleave ? 8 : 5) == 0)
            level.m_8767_(particle(ParticleTypes.f_123766_),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 2, 0, 0, 0, 0.0);
    }

    private LivingEntity findNearestTarget(ServerPlayer player, double range) {
        // Candidates come from the player's bounds inflated by range on every side, so the search
        // area is a box, not a sphere. The player and entities failing m_6084_ are dropped, and
        // the rest are sorted ascending by player::m_20280_.
        List<LivingEntity> list = player.m_9236_()
            .m_45976_(LivingEntity.class, player.m_20191_().m_82400_(range))
            .stream().filter(e -> e != player && e.m_6084_())
            .sorted(Comparator.comparingDouble(player::m_20280_)).toList();
        // Returns null when no candidate remains, which executeDashFinisher treats as having no
        // target.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Both helpers return their argument unchanged and throw NullPointerException if it is null,
     * so a null effect or particle type fails here rather than inside the later call.
     */
    @Nonnull private static MobEffect effect(@Nonnull MobEffect e) { return Objects.requireNonNull(e); }
    @Nonnull private static SimpleParticleType particle(@Nonnull SimpleParticleType t) { return Objects.requireNonNull(t); }
}
