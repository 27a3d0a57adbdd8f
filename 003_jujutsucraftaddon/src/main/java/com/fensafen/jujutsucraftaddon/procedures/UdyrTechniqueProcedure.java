/*
 * Puts players into one of four timed combat stances and runs each stance's repeating effects
 * until it ends. A cast enters through executeNative, which picks a stance (or the domain flow)
 * from the resolved skill slot. Every stance cast calls beginStanceSwap first: it enforces a short
 * swap cooldown, writes the new stance id and expiry time, and reports whether the still-active
 * stance was recast, which gives the stronger Primal Echo variant. executeStanceTick, called
 * repeatedly, reads that stored state, shows the HUD and runs the matching tick routine. All
 * per-player state lives in persistent data under the jjkur_udyr_ keys; clearStanceState resets it
 * when the stance ends.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class UdyrTechniqueProcedure {
    /**
     * Technique id passed to resolveSkillSlot and the domain setup, and compared against both
     * curse technique fields in isUdyrEquipped.
     */
    public static final double CT_ID = 117.0;
    public static final double DOMAIN_STYLE_ID = 148.0;
    private static final String CT_NAME = "Udyr";

    /**
     * Stance ids stored under TAG_STANCE; 0 or below means no active stance, which makes
     * executeStanceTick return early.
     */
    private static final int STANCE_CLAW = 1;
    private static final int STANCE_MANTLE = 2;
    private static final int STANCE_STAMPEDE = 3;
    private static final int STANCE_STORM = 4;

    /**
     * Int key holding the active stance id; it is written only by beginStanceSwap and zeroed by
     * clearStanceState.
     */
    private static final String TAG_STANCE = "jjkur_udyr_stance";
    /**
     * Long key holding the world time at which the stance ends; executeStanceTick clears the
     * stance once this is not after the current time.
     */
    private static final String TAG_STANCE_EXPIRE = "jjkur_udyr_stance_expire";
    /**
     * Cooldown key handed to tryTaggedCooldown, so stance casts closer together than the throttle
     * window are rejected; clearStanceState leaves it alone.
     */
    private static final String TAG_STANCE_SWAP = "jjkur_udyr_stance_swap";
    /**
     * World time of the last HUD message, used to send it at most once every 10 ticks.
     */
    private static final String TAG_STANCE_HUD = "jjkur_udyr_stance_hud";

    /**
     * Wilding Claw charges: set to 3 on a normal cast and 4 on a Primal Echo; movement regenerates
     * one at a time up to 3, and each successful claw hit spends one.
     */
    private static final String TAG_CLAW_CHARGES = "jjkur_udyr_claw_charges";
    /**
     * World time of the last claw hit attempt that found a target; zeroed by Primal Echo so the
     * next tick can attack at once.
     */
    private static final String TAG_CLAW_PROC = "jjkur_udyr_claw_proc";
    /**
     * World time of the last movement-based charge regeneration, spacing regains at least 18 ticks
     * apart.
     */
    private static final String TAG_CLAW_REGEN = "jjkur_udyr_claw_regen";

    /**
     * World time of the last crouch-triggered mantle pulse, spacing pulses at least 20 ticks
     * apart.
     */
    private static final String TAG_MANTLE_PULSE = "jjkur_udyr_mantle_pulse";

    /**
     * World time of the last stampede impact that found a target; it gates impacts to one per 9
     * ticks and is zeroed by Primal Echo.
     */
    private static final String TAG_STAMPEDE_IMPACT = "jjkur_udyr_stampede_impact";

    /**
     * World time of the last storm pulse; the pulse interval is 8 ticks, and Primal Echo zeroes
     * this so a pulse fires on the next tick.
     */
    private static final String TAG_STORM_PULSE = "jjkur_udyr_storm_pulse";
    /**
     * Count of storm pulses since the stance state was last cleared; every third one is heavy.
     */
    private static final String TAG_STORM_CYCLE = "jjkur_udyr_storm_cycle";

    // Set by beginStanceSwap when the swap throttle rejected the cast.
    private static boolean swapThrottled;

    /**
     * Cast entry point: non-players only have their cast cleared, and the m_5776_ check on the
     * level stops the method before any state changes when it is true.
     */
    public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player)) {
            CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
            return;
        }
        if (player.m_9236_().m_5776_())
            return;
        // Slots 3 to 6 map to the four stances in order; slot 20 starts the domain; any other slot
        // just clears the pending cast.
        switch (CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID)) {
            case 3 -> wildingClawStance(player);
            case 4 -> ironMantleStance(player);
            case 5 -> blazingStampedeStance(player);
            case 6 -> wingborneStormStance(player);
            // The custom domain is prepared with both the technique id and domain style id before
            // control passes to the shared domain expansion procedure.
            case 20 -> {
                CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
                OtherDomainExpansionProcedure.execute(world, x, y, z, player);
            }
            default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
        }
    }

    /**
     * Per-tick driver for the active stance; it does nothing for non-players, when the m_5776_
     * check is true, or when no stance is stored.
     */
    public static void executeStanceTick(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        int stance = player.getPersistentData().m_128451_(TAG_STANCE);
        if (stance <= 0)
            return;
        // Losing the technique ends the stance without the expiry message, since announceExpire is
        // false here.
        if (!isUdyrEquipped(player)) {
            clearStanceState(player, false);
            return;
        }
        long now = player.m_9236_().m_46467_();
        long expire = player.getPersistentData().m_128454_(TAG_STANCE_EXPIRE);
        // Expiry test in world time: with expire 1260, the stance still ticks at 1259 and is
        // cleared with a message at 1260.
        if (expire <= now) {
            clearStanceState(player, true);
            return;
        }
        // The HUD gets the remaining ticks before the stance routine runs; an unknown stance id
        // found here is cleared silently.
        showStanceHud(player, stance, expire - now);
        switch (stance) {
            case STANCE_CLAW -> tickWildingClaw(player, now);
            case STANCE_MANTLE -> tickIronMantle(player, now);
            case STANCE_STAMPEDE -> tickBlazingStampede(player, now);
            case STANCE_STORM -> tickWingborneStorm(player, now);
            default -> clearStanceState(player, false);
        }
    }

    /**
     * Wilding Claw cast: starts or refreshes the 260-tick claw stance, buffs the player and
     * slashes targets in a forward cone.
     */
    private static void wildingClawStance(Player player) {
        boolean primalEcho = beginStanceSwap(player, 6L, STANCE_CLAW, 260L, "Udyr: Wilding Claw Stance");
        // A throttled swap leaves the stance tag untouched, so this check stops the cast when the
        // swap was throttled or the stored stance is not this one after the swap attempt.
        if (swapThrottled || player.getPersistentData().m_128451_(TAG_STANCE) != STANCE_CLAW)
            return;

        // Skipped on Primal Echo because triggerPrimalEcho has already set 4 charges; resetting to
        // 3 here would drop that bonus.
        if (!primalEcho)
            player.getPersistentData().m_128405_(TAG_CLAW_CHARGES, 3);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 180, 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 140, 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19598_, 120, 1);

        // Cone slash within radius 5 and flat dot product at least 0.2; a normal cast hits up to 3
        // targets for 8 damage, an echo up to 5 for 11.5, and only successful hurts count.
        int hits = slashFrontTargets(player, 5.0, 0.2, primalEcho ? 11.5F : 8.0F, primalEcho ? 5 : 3, true);
        Level level = player.m_9236_();
        Vec3 pos = player.m_20182_().m_82520_(0, 1, 0);
        // End point of the visual slash: the view direction scaled to 4.5 blocks, or 5.5 on an
        // echo, from one block above the player's feet.
        Vec3 slashEnd = pos.m_82549_(player.m_20252_(1).m_82541_().m_82490_(primalEcho ? 5.5D : 4.5D));
        CustomTechniqueScaffoldSupport.spawnLineBurst(level, pos, slashEnd,
                ParticleTypes.f_123797_,
                ParticleTypes.f_123766_,
                primalEcho ? 12 : 8,
                0.08, 0.01);
        // Blocks along the slash line are destroyed only when an echo cast actually hit something.
        if (hits > 0 && primalEcho)
            CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(level, pos, slashEnd, 0.82, player);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, pos, primalEcho ? 44 : 28, 0.9,
                0.6, 0.9, 0.12);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123766_, pos, primalEcho ? 10 : 6, 0.9,
                0.35, 0.9, 0.0);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F,
                primalEcho ? 1.25F : 1.0F);
        // A normal cast that hit nothing reports a no-target message; an echo cast always reports
        // the echo label instead.
        if (primalEcho)
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Udyr: Primal Echo - Wilding Claw");
        else if (hits == 0)
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Udyr: Wilding Claw sem alvo.");
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Iron Mantle cast: 300-tick stance with defensive effects whose amplifiers rise on Primal
     * Echo.
     */
    private static void ironMantleStance(Player player) {
        boolean primalEcho = beginStanceSwap(player, 6L, STANCE_MANTLE, 300L, "Udyr: Iron Mantle Stance");
        if (swapThrottled || player.getPersistentData().m_128451_(TAG_STANCE) != STANCE_MANTLE)
            return;

        // Each effect amplifier goes from 1 to 2 on echo, and the third effect also gets longer,
        // 80 to 120 ticks.
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 220, primalEcho ? 2 : 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 220, primalEcho ? 2 : 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19605_, primalEcho ? 120 : 80, primalEcho ? 1 : 0);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19607_, 200, 0);
        // Only the echo cast pulses the shell in heavy mode: 6 damage in radius 5, up to 8
        // targets, with block destruction; the argument order of pulseMantleShell is damage before
        // radius.
        if (primalEcho) {
            pulseMantleShell(player, 6.0F, 5.0, true);
            CustomTechniqueScaffoldSupport.spawnShockwave(player.m_9236_(),
                    player.m_20182_().m_82520_(0, 1, 0),
                    ParticleTypes.f_123767_,
                    ParticleTypes.f_175828_,
                    4.2,
                    24);
        }

        Level level = player.m_9236_();
        Vec3 pos = player.m_20182_().m_82520_(0, 1, 0);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123767_, pos, primalEcho ? 36 : 20, 0.8,
                0.8, 0.8, 0.05);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_175828_, pos, primalEcho ? 24 : 12, 0.7,
                0.5, 0.7, 0.02);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F,
                primalEcho ? 0.75F : 0.9F);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Blazing Stampede cast: 240-tick stance that lunges the player forward and strikes the target
     * being looked at.
     */
    private static void blazingStampedeStance(Player player) {
        boolean primalEcho = beginStanceSwap(player, 6L, STANCE_STAMPEDE, 240L, "Udyr: Blazing Stampede Stance");
        if (swapThrottled || player.getPersistentData().m_128451_(TAG_STANCE) != STANCE_STAMPEDE)
            return;

        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 160, primalEcho ? 3 : 2);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19603_, 120, primalEcho ? 2 : 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 60, 0);

        // The lunge replaces horizontal velocity with the normalized view direction times the
        // boost, 1.15 or 1.45 on echo.
        Vec3 view = player.m_20252_(1).m_82541_();
        double boost = primalEcho ? 1.45D : 1.15D;
        // The vertical component keeps the current upward speed when it is larger, so the lunge
        // can lift the player but never lowers an existing jump; 0.18 and 0.28 are the minimums.
        player.m_20334_(view.f_82479_ * boost, Math.max(player.m_20184_().f_82480_, primalEcho ? 0.28D : 0.18D),
                view.f_82481_ * boost);
        player.f_19864_ = true;

        // The look target is searched up to 8 blocks away, or 10 on echo; with no target the lunge
        // and visuals still happen.
        LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, primalEcho ? 10.0 : 8.0, 1.9);
        if (target != null) {
            CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, primalEcho ? 10.0F : 6.5F);
            CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, primalEcho ? 55 : 35, 5);
            CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, primalEcho ? 55 : 35, 1);
            CustomTechniqueScaffoldSupport.knockbackFrom(player, target, primalEcho ? 0.55D : 0.35D,
                    primalEcho ? 0.35D : 0.22D);
            Vec3 hitPos = target.m_20191_().m_82399_();
            CustomTechniqueScaffoldSupport.spawnImpactBurst(player.m_9236_(), hitPos,
                    ParticleTypes.f_123744_,
                    ParticleTypes.f_123796_,
                    primalEcho ? 2.1 : 1.5,
                    primalEcho ? 24 : 16);
            CustomTechniqueScaffoldSupport.destroyBlocksSphere(player.m_9236_(), hitPos, primalEcho ? 1.65 : 1.15,
                    player);
        }
        // The echo adds an untargeted roar around the player: 6 damage within 5.25 blocks with no
        // target cap.
        if (primalEcho) {
            roarStampede(player, 5.25, 6.0F);
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Udyr: Primal Echo - Blazing Stampede");
        }

        Level level = player.m_9236_();
        Vec3 pos = player.m_20182_().m_82520_(0, 1, 0);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, pos, primalEcho ? 40 : 24, 0.9,
                0.4, 0.9, 0.03);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123777_, pos, primalEcho ? 18 : 10, 0.5,
                0.25, 0.5, 0.008);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12363_, SoundSource.PLAYERS, 0.9F,
                primalEcho ? 1.05F : 1.35F);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Wingborne Storm cast: 260-tick stance that fires one storm pulse right away, heavy only on
     * echo.
     */
    private static void wingborneStormStance(Player player) {
        boolean primalEcho = beginStanceSwap(player, 6L, STANCE_STORM, 260L, "Udyr: Wingborne Storm Stance");
        if (swapThrottled || player.getPersistentData().m_128451_(TAG_STANCE) != STANCE_STORM)
            return;

        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 160, 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 120, primalEcho ? 1 : 0);
        // Echo pulse reaches 6.2 blocks for 8.5 damage, normal 5.2 blocks for 6; the heavy flag
        // raises the hit cap from 5 to 8 and enables block destruction.
        stormPulse(player, primalEcho ? 6.2 : 5.2, primalEcho ? 8.5F : 6.0F, primalEcho);
        if (primalEcho)
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Udyr: Primal Echo - Wingborne Storm");

        Level level = player.m_9236_();
        Vec3 pos = player.m_20182_().m_82520_(0, 1, 0);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_175830_, pos, primalEcho ? 60 : 36, 1.5,
                0.9, 1.5, 0.14);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, pos, primalEcho ? 40 : 24, 1.2,
                0.5, 1.2, 0.015);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12089_, SoundSource.PLAYERS, 0.8F,
                primalEcho ? 0.95F : 1.25F);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Claw stance tick: periodic buffs, charge regeneration while moving, and an automatic hit on
     * the nearest valid front target.
     */
    private static void tickWildingClaw(Player player, long now) {
        Level level = player.m_9236_();
        // Buffs last 45 ticks but are reapplied every 20, so they stay up without a gap while the
        // stance lasts.
        if (now % 20L == 0L) {
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 45, 0);
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 45, 0);
        }

        // Regeneration needs the m_165925_ value of the player's m_20184_ vector above 0.015 and
        // at least 18 ticks since the last regen; the timestamp is updated even when charges are
        // already full.
        if (player.m_20184_().m_165925_() > 0.015
                && now - player.getPersistentData().m_128454_(TAG_CLAW_REGEN) >= 18L) {
            // Negative stored values are treated as 0; the cap of 3 only blocks gaining charges,
            // so 4 charges from an echo are kept until spent.
            int charges = Math.max(0, player.getPersistentData().m_128451_(TAG_CLAW_CHARGES));
            if (charges < 3)
                player.getPersistentData().m_128405_(TAG_CLAW_CHARGES, charges + 1);
            player.getPersistentData().m_128356_(TAG_CLAW_REGEN, now);
        }

        // At most one automatic hit attempt per 12 ticks, in a wider cone than the cast (dot 0.15)
        // and a shorter range of 4.6 blocks.
        if (now - player.getPersistentData().m_128454_(TAG_CLAW_PROC) >= 12L) {
            LivingEntity target = firstFrontTarget(player, 4.6, 0.15);
            if (target != null) {
                int charges = Math.max(0, player.getPersistentData().m_128451_(TAG_CLAW_CHARGES));
                // Damage is 3.2 plus 3.8 with charges (7.0) or 3.2 plus 1.5 without (4.7).
                float damage = 3.2F + (charges > 0 ? 3.8F : 1.5F);
                // A charge is spent only when the hurt succeeds; the extra effect below tests the
                // count before it was reduced, so 2 charges still trigger it.
                if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage)) {
                    if (charges > 0)
                        player.getPersistentData().m_128405_(TAG_CLAW_CHARGES, charges - 1);
                    CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 25, 1);
                    if (charges >= 2) {
                        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19615_, 30, 0);
                    }
                    Vec3 center = target.m_20191_().m_82399_();
                    CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, center, 10, 0.25,
                            0.25, 0.25, 0.08);
                }
                // The proc timestamp advances whenever a target was found, even if the hurt
                // failed, so a blocked hit still waits 12 ticks.
                player.getPersistentData().m_128356_(TAG_CLAW_PROC, now);
            }
        }

        // Ambient particles every 6 ticks, separate from the damage timing.
        if (now % 6L == 0L) {
            Vec3 pos = player.m_20182_().m_82520_(0, 1, 0);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, pos, 6, 0.45, 0.25, 0.45,
                    0.06);
        }
    }

    /**
     * Mantle stance tick: refreshes defense every 20 ticks and lets a crouching player pulse the
     * shell.
     */
    private static void tickIronMantle(Player player, long now) {
        Level level = player.m_9236_();
        if (now % 20L == 0L) {
            // The first effect gets amplifier 2 when m_21223_ is at or below 35% of m_21233_; with
            // 20 as the maximum the threshold is 7.0.
            int resistAmp = player.m_21223_() <= player.m_21233_() * 0.35F ? 2 : 1;
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 50, resistAmp);
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 50, 1);
            // This effect is added only below full m_21223_, with amplifier 1 while m_6144_ is
            // true.
            if (player.m_21223_() < player.m_21233_())
                CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19605_, 40,
                        player.m_6144_() ? 1 : 0);
        }

        // While m_6144_ holds, a light pulse fires at most every 20 ticks: 4 damage in radius 4.2,
        // up to 5 targets, no block destruction.
        if (player.m_6144_() && now - player.getPersistentData().m_128454_(TAG_MANTLE_PULSE) >= 20L) {
            pulseMantleShell(player, 4.0F, 4.2, false);
            player.getPersistentData().m_128356_(TAG_MANTLE_PULSE, now);
        }

        if (now % 8L == 0L) {
            Vec3 pos = player.m_20182_().m_82520_(0, 1, 0);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_175828_, pos, 8, 0.5, 0.4, 0.5, 0.02);
        }
    }

    /**
     * Stampede stance tick: buffs every tick and, while moving fast, rams one nearby target at
     * most every 9 ticks.
     */
    private static void tickBlazingStampede(Player player, long now) {
        Level level = player.m_9236_();
        // Counts as sprinting when m_20142_ is true or the m_165925_ value of the velocity exceeds
        // 0.09.
        boolean sprinting = player.m_20142_() || player.m_20184_().m_165925_() > 0.09;
        // Reapplied every tick with a 30-tick duration, so the amplifier follows the sprint state
        // almost immediately.
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 30, sprinting ? 1 : 0);
        if (sprinting)
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 20, 0);

        if (sprinting && now - player.getPersistentData().m_128454_(TAG_STAMPEDE_IMPACT) >= 9L) {
            // A dot of -0.6 accepts anything except targets well behind the player, within 2.6
            // blocks.
            LivingEntity target = firstFrontTarget(player, 2.6, -0.6);
            // Falls back to the first living entity within 2.3 blocks regardless of direction, in
            // the order nearbyLiving returns them.
            if (target == null) {
                List<LivingEntity> nearby = CustomTechniqueScaffoldSupport.nearbyLiving(player, 2.3);
                target = nearby.isEmpty() ? null : nearby.get(0);
            }
            if (target != null) {
                if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 7.5F)) {
                    CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 35, 5);
                    CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 35, 1);
                    CustomTechniqueScaffoldSupport.knockbackFrom(player, target, 0.5, 0.28);
                    Vec3 hitPos = target.m_20191_().m_82399_();
                    CustomTechniqueScaffoldSupport.spawnImpactBurst(level, hitPos,
                            ParticleTypes.f_123744_,
                            ParticleTypes.f_123796_,
                            1.4,
                            16);
                    CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, hitPos, 16, 0.25,
                            0.25, 0.25, 0.03);
                    CustomTechniqueScaffoldSupport.playSound(level, hitPos, SoundEvents.f_12362_, SoundSource.PLAYERS,
                            0.8F, 1.2F);
                    CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, hitPos, 1.2, player);
                }
                // As with the claw, the impact timestamp is set whenever a target existed, whether
                // or not the hurt succeeded.
                player.getPersistentData().m_128356_(TAG_STAMPEDE_IMPACT, now);
            }
        }

        if (now % 4L == 0L) {
            Vec3 pos = player.m_20182_().m_82520_(0, 0.2, 0);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, pos, 10, 0.35, 0.1, 0.35,
                    0.01);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123777_, pos, 4, 0.25, 0.05, 0.25,
                    0.004);
        }
    }

    /**
     * Storm stance tick: buff refresh every 20 ticks and an automatic storm pulse every 8 ticks.
     */
    private static void tickWingborneStorm(Player player, long now) {
        Level level = player.m_9236_();
        if (now % 20L == 0L) {
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 45, 1);
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 45, 0);
        }

        // A stored pulse time of 0 makes this true at once for any world time of 8 or more, which
        // is how Primal Echo forces an immediate pulse.
        if (now - player.getPersistentData().m_128454_(TAG_STORM_PULSE) >= 8L) {
            int cycle = player.getPersistentData().m_128451_(TAG_STORM_CYCLE) + 1;
            player.getPersistentData().m_128405_(TAG_STORM_CYCLE, cycle);
            // Cycles 3, 6, 9 and so on are heavy: radius 5.8 and 6.5 damage instead of 4.8 and
            // 4.0.
            boolean heavyPulse = cycle % 3 == 0;
            stormPulse(player, heavyPulse ? 5.8 : 4.8, heavyPulse ? 6.5F : 4.0F, heavyPulse);
            player.getPersistentData().m_128356_(TAG_STORM_PULSE, now);
        }

        if (now % 5L == 0L) {
            Vec3 pos = player.m_20182_().m_82520_(0, 1, 0);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_175830_, pos, 10, 0.8, 0.5, 0.8,
                    0.12);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, pos, 6, 0.7, 0.4, 0.7,
                    0.01);
        }
    }

    /**
     * Shared start of every stance cast; returns whether this is a Primal Echo and sets
     * swapThrottled so the caller can tell a rejected cast apart.
     */
    private static boolean beginStanceSwap(Player player, long throttleTicks, int stanceId, long durationTicks,
            String label) {
        long now = player.m_9236_().m_46467_();
        int previousStance = player.getPersistentData().m_128451_(TAG_STANCE);
        long previousExpire = player.getPersistentData().m_128454_(TAG_STANCE_EXPIRE);
        // Echo requires the same stance with more than 8 ticks left: at now 1000, an expiry of
        // 1009 qualifies and 1008 does not.
        boolean sameStanceRecast = previousStance == stanceId && previousExpire > now + 8L;
        // Reset before the cooldown check so a flag left by an earlier cast is not read as this
        // one's result.
        swapThrottled = false;

        // The throttle window is 6 ticks for every stance; a rejected cast clears the pending cast
        // and returns before any stance data is written.
        if (!CustomTechniqueScaffoldSupport.tryTaggedCooldown(player, TAG_STANCE_SWAP, throttleTicks)) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Udyr: troca de postura em aquecimento.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            swapThrottled = true;
            return false;
        }

        // The expiry is rewritten from the current time, so any recast, echo or not, restarts the
        // full duration instead of adding to what remains.
        player.getPersistentData().m_128405_(TAG_STANCE, stanceId);
        player.getPersistentData().m_128356_(TAG_STANCE_EXPIRE, now + durationTicks);
        // Switching to any other stance drops claw charges, so they cannot carry over into a later
        // claw stance.
        if (stanceId != STANCE_CLAW) {
            player.getPersistentData().m_128405_(TAG_CLAW_CHARGES, 0);
        }
        // The echo bonus is applied here, before the caller's cast code, so per-stance state it
        // sets is already in place.
        if (sameStanceRecast) {
            triggerPrimalEcho(player, stanceId);
            CustomTechniqueScaffoldSupport.sendActionBar(player, label + " [Primal Echo]");
        } else {
            CustomTechniqueScaffoldSupport.sendActionBar(player, label);
        }
        return sameStanceRecast;
    }

    /**
     * Per-stance echo bonus: claw gets 4 charges and an immediate hit chance, mantle heals 4 and
     * adds an effect, stampede and storm have their throttle timestamps zeroed.
     */
    private static void triggerPrimalEcho(Player player, int stanceId) {
        switch (stanceId) {
            case STANCE_CLAW -> {
                player.getPersistentData().m_128405_(TAG_CLAW_CHARGES, 4);
                player.getPersistentData().m_128356_(TAG_CLAW_PROC, 0L);
            }
            case STANCE_MANTLE -> {
                player.m_5634_(4.0F);
                CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 120, 2);
            }
            case STANCE_STAMPEDE -> player.getPersistentData().m_128356_(TAG_STAMPEDE_IMPACT, 0L);
            case STANCE_STORM -> player.getPersistentData().m_128356_(TAG_STORM_PULSE, 0L);
            default -> {
            }
        }
    }

    /**
     * Hurts living entities around the player, stopping after 5 successful hits, or 8 when heavy;
     * failed hurts do not count toward the cap.
     */
    private static void stormPulse(Player player, double radius, float damage, boolean heavy) {
        Level level = player.m_9236_();
        Vec3 center = player.m_20182_().m_82520_(0, 1, 0);
        int hits = 0;
        // Targets come in the order nearbyLiving returns them, so the cap keeps the first ones in
        // that order.
        for (LivingEntity living : CustomTechniqueScaffoldSupport.nearbyLiving(player, radius)) {
            if (hits >= (heavy ? 8 : 5))
                break;
            if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, damage)) {
                living.m_20254_(heavy ? 2 : 1);
                CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, heavy ? 45 : 25,
                        heavy ? 2 : 1);
                if (heavy)
                    CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 35, 0);
                Vec3 hit = living.m_20191_().m_82399_();
                CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_175830_, hit,
                        heavy ? 18 : 10, 0.25, 0.4, 0.25, 0.12);
                hits++;
            }
        }
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_175830_, center,
                heavy ? 42 : 20, radius * 0.22, 0.7, radius * 0.22, 0.12);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, center,
                heavy ? 20 : 8, radius * 0.18, 0.5, radius * 0.18, 0.01);
        CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_175830_,
                ParticleTypes.f_123744_, heavy ? radius * 0.9 : radius * 0.72, heavy ? 28 : 18);
        // Heavy pulses destroy a cylinder whose radius is at least 1.6: radius 5.8 gives 1.972 and
        // 6.2 gives 2.108.
        if (heavy)
            CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, Math.max(1.6, radius * 0.34),
                    1, 1, player);
        CustomTechniqueScaffoldSupport.playSound(level, center,
                heavy ? SoundEvents.f_12090_ : SoundEvents.f_12089_,
                SoundSource.PLAYERS,
                heavy ? 0.95F : 0.6F,
                heavy ? 1.1F : 1.4F);
    }

    /**
     * Mantle shockwave, taking damage before radius unlike stormPulse; hurts up to 5 entities, or
     * 8 when heavy, and applies an effect and knockback to each successful hit.
     */
    private static void pulseMantleShell(Player player, float damage, double radius, boolean heavy) {
        Level level = player.m_9236_();
        Vec3 center = player.m_20182_().m_82520_(0, 1, 0);
        int hits = 0;
        for (LivingEntity living : CustomTechniqueScaffoldSupport.nearbyLiving(player, radius)) {
            if (hits >= (heavy ? 8 : 5))
                break;
            if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, damage)) {
                CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, heavy ? 50 : 30,
                        heavy ? 4 : 2);
                CustomTechniqueScaffoldSupport.knockbackFrom(player, living, heavy ? 0.6D : 0.3D,
                        heavy ? 0.22D : 0.08D);
                hits++;
            }
        }
        CustomTechniqueScaffoldSupport.spawnParticles(level,
                heavy ? ParticleTypes.f_123767_ : ParticleTypes.f_175828_,
                center,
                heavy ? 30 : 14,
                radius * 0.18, 0.5, radius * 0.18, 0.03);
        CustomTechniqueScaffoldSupport.spawnShockwave(level, center,
                heavy ? ParticleTypes.f_123767_ : ParticleTypes.f_175828_,
                ParticleTypes.f_123796_,
                radius * 0.75,
                heavy ? 24 : 16);
        // Only heavy pulses break blocks; with radius 5.0 the cylinder radius is max(1.5, 1.5) =
        // 1.5.
        if (heavy)
            CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, Math.max(1.5, radius * 0.3), 1, 1,
                    player);
        CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12346_, SoundSource.PLAYERS,
                heavy ? 1.1F : 0.8F,
                heavy ? 0.7F : 0.95F);
    }

    /**
     * Echo roar of the stampede stance: unlike the other area helpers it has no target cap.
     */
    private static void roarStampede(Player player, double radius, float damage) {
        Level level = player.m_9236_();
        Vec3 center = player.m_20182_().m_82520_(0, 1, 0);
        // Effects and knockback are applied even when hurtWithFallback reports failure, since its
        // result is ignored here.
        for (LivingEntity living : CustomTechniqueScaffoldSupport.nearbyLiving(player, radius)) {
            CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, damage);
            CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 30, 4);
            CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 30, 0);
            CustomTechniqueScaffoldSupport.knockbackFrom(player, living, 0.45, 0.25);
        }
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, center, 32, 1.5, 0.6,
                1.5, 0.02);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123796_, center, 20, 1.2, 0.4,
                1.2, 0.01);
        CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123744_,
                ParticleTypes.f_123796_, radius * 0.85, 22);
        // Block destruction always happens here; radius 5.25 gives 1.785, so the 1.8 minimum
        // applies.
        CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, Math.max(1.8, radius * 0.34), 1, 1,
                player);
        CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12363_, SoundSource.PLAYERS,
                1.0F, 0.95F);
    }

    /**
     * Returns how many targets were successfully hurt, which the caller uses for messages and
     * block destruction.
     */
    private static int slashFrontTargets(Player player, double radius, double minDot, float damage,
            int maxTargets, boolean applySlow) {
        int hits = 0;
        for (LivingEntity living : frontTargets(player, radius, minDot)) {
            if (hits >= maxTargets)
                break;
            if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, damage)) {
                if (applySlow)
                    CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 30, 1);
                hits++;
            }
        }
        return hits;
    }

    /**
     * Nearest-first only if nearbyLiving orders by distance; otherwise the first entity in its
     * order is returned.
     */
    private static LivingEntity firstFrontTarget(Player player, double radius, double minDot) {
        List<LivingEntity> list = frontTargets(player, radius, minDot);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Collects living entities within radius whose horizontal direction from the player's box
     * center lies in a cone around the flattened view direction.
     */
    private static List<LivingEntity> frontTargets(Player player, double radius, double minDot) {
        List<LivingEntity> out = new ArrayList<>();
        Vec3 view = player.m_20252_(1);
        // Height is ignored on both vectors, so targets above or below the view line still count
        // if they are horizontally in front.
        Vec3 viewFlat = new Vec3(view.f_82479_, 0.0D, view.f_82481_);
        // Looking nearly straight up or down leaves almost no horizontal view, so the +Z axis
        // stands in for it instead of normalizing a near-zero vector.
        if (viewFlat.m_82556_() < 0.000001D)
            viewFlat = new Vec3(0.0D, 0.0D, 1.0D);
        else
            viewFlat = viewFlat.m_82541_();

        for (LivingEntity living : CustomTechniqueScaffoldSupport.nearbyLiving(player, radius)) {
            Vec3 rel = living.m_20191_().m_82399_().m_82546_(player.m_20191_().m_82399_());
            Vec3 relFlat = new Vec3(rel.f_82479_, 0.0D, rel.f_82481_);
            // Entities almost exactly above or below the player have no usable direction and are
            // always included.
            if (relFlat.m_82556_() < 0.0001D) {
                out.add(living);
                continue;
            }
            // minDot is the cosine of the half-angle: 0.2 allows about 78 degrees either side, and
            // -0.6 allows about 127.
            if (relFlat.m_82541_().m_82526_(viewFlat) >= minDot)
                out.add(living);
        }
        return out;
    }

    /**
     * Sends the stance name and time left to the action bar, at most once every 10 ticks; this is
     * the same channel the cast messages use.
     */
    private static void showStanceHud(Player player, int stance, long remainingTicks) {
        long now = player.m_9236_().m_46467_();
        long last = player.getPersistentData().m_128454_(TAG_STANCE_HUD);
        if (now - last < 10L)
            return;
        player.getPersistentData().m_128356_(TAG_STANCE_HUD, now);

        String stanceName;
        switch (stance) {
            case STANCE_CLAW -> stanceName = "Wilding Claw";
            case STANCE_MANTLE -> stanceName = "Iron Mantle";
            case STANCE_STAMPEDE -> stanceName = "Blazing Stampede";
            case STANCE_STORM -> stanceName = "Wingborne Storm";
            default -> stanceName = "Unknown";
        }

        // 20 ticks per second, so two ticks make one tenth of a second
        int secondsTenths = (int) Math.max(0, remainingTicks / 2L);
        // For 137 remaining ticks this gives 68 tenths, shown as "6.8s"; integer division
        // truncates, so 1 tick shows as "0.0s".
        String timer = (secondsTenths / 10) + "." + (secondsTenths % 10) + "s";

        // Only the claw stance shows its charge count, again treating negative stored values as 0.
        if (stance == STANCE_CLAW) {
            int charges = Math.max(0, player.getPersistentData().m_128451_(TAG_CLAW_CHARGES));
            CustomTechniqueScaffoldSupport.sendActionBar(player,
                    "Udyr [" + stanceName + "] " + timer + " | Claw Charges: " + charges);
        } else {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Udyr [" + stanceName + "] " + timer);
        }
    }

    /**
     * Resets every stance-related key to zero; the HUD and swap cooldown keys are left in place.
     */
    private static void clearStanceState(Player player, boolean announceExpire) {
        if (player == null)
            return;
        if (announceExpire)
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Udyr: postura encerrada.");
        // Zeroing the stance makes executeStanceTick return early from the next tick on.
        player.getPersistentData().m_128405_(TAG_STANCE, 0);
        player.getPersistentData().m_128356_(TAG_STANCE_EXPIRE, 0L);
        player.getPersistentData().m_128405_(TAG_CLAW_CHARGES, 0);
        player.getPersistentData().m_128356_(TAG_CLAW_PROC, 0L);
        player.getPersistentData().m_128356_(TAG_CLAW_REGEN, 0L);
        player.getPersistentData().m_128356_(TAG_MANTLE_PULSE, 0L);
        player.getPersistentData().m_128356_(TAG_STAMPEDE_IMPACT, 0L);
        player.getPersistentData().m_128356_(TAG_STORM_PULSE, 0L);
        player.getPersistentData().m_128405_(TAG_STORM_CYCLE, 0);
    }

    /**
     * True when either curse technique field of the player's variables equals CT_ID.
     */
    private static boolean isUdyrEquipped(Player player) {
        // If the capability is absent, a fresh default PlayerVariables is used, so the result
        // depends on that object's default technique values.
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        return vars.PlayerCurseTechnique == CT_ID || vars.PlayerCurseTechnique2 == CT_ID;
    }
}
