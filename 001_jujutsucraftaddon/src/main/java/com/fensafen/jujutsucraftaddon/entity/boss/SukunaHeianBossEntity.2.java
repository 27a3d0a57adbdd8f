package com.fensafen.jujutsucraftaddon.entity.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {
    private static final Set<String> FOUR_ARM_MOVES = Set.of(
            "weapon_lightning", "four_arm_rush", "uppercut_left", "four_arm_combo", "run_grab");
    /**
     * Starts at 1; 3 unlocks the domain and the dash and changes dodging.
     */
    private int storyPhase = 1;
    private boolean hitenLost;
    // While positive, the furnace is offered regardless of the remaining domain time and scores higher.
    private long domain2Until;

    /**
     * interruptForDodge reads strikes()[0], so every heavy move needs at least one strike.
     */
    private record HeavyMove(String id, int lockTick, int shockTick, double lift, Strike... strikes) {}

    // Moves dropped while chasing after a ranged move, so he closes in instead of repeating them.
    private static final Set<String> RANGED_MOVES = Set.of(
            "weapon_lightning", "mahoraga_stones", "throw_rocks", "world_dismantle",
            "sukuna_fuga", "dismantle_net", "sukuna_dismantle", "debris_drop");
    private long chaseUntil;
    private static final String[] DODGES = {"jjc_step_back", "jjc_step_left", "jjc_step_right"};
    private double ownJjcSkill;
    private int runGrabReachAt;
    private int runGrabCaughtAt;
    private long bloodRctUntil;

    // Fight-debugging output, off by default: -Djjkur.boss.fightlog=true prints fight events to stdout.
    private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
    /**
     * Starts equal to the first phase, so the first roar comes on reaching phase two.
     */
    private int roaredPhase = 1;

    @Nullable private UUID grabbedVictim;
    @Nullable private UUID secondVictim;
    private String firstGrabHand = "lower_hand_left";
    /**
     * Fixed at held tick 12 of each grab; the default only matters before the first grab.
     */
    private int runGrabThrowAt = 27;
    /**
     * Health at the start of the run-grab; the grab breaks once he has lost a set share of max
     * health since then.
     */
    private float grabOpeningHealth;

    @Override
    protected void tryStartSpecialAction(ServerLevel level, long now, LivingEntity target) {
        // A roar on reaching a new phase ends this decision; roaredPhase is raised first, so a
        // roar that fails to start is not retried for that phase.
        double distance = m_20270_(target);
        double stormRange = tuning("boss.heian.cleave_range", 16.0);
        int phase = combatPhase();
        // Enemies are counted within the cleave range, 16 by default, not the target distance.
        int crowd = visibleEnemies(stormRange).size();

        if (phase > roaredPhase) {
            roaredPhase = phase;
            if (startAction("roar", clipTicks("roar"), target)) return;
        }

        ArrayList<BossMove> moves = new ArrayList<>();
        if (distance <= tuning("boss.heian.jjc_attack_range", 4.5)
                && Math.abs(m_20186_() - target.m_20186_()) < 2.5) {
            moves.add(new BossMove("jjc_attack", 30, "boss_sukuna_heian_jjc_attack", false, 98.0));
            moves.add(new BossMove("jjc_knockback", 40, "boss_sukuna_heian_jjc_knockback", false, 97.0));
            moves.add(new BossMove("jjc_barrage", 60, "boss_sukuna_heian_jjc_barrage", false, 96.0));
        }

        if (distance <= tuning("boss.heian.heavy_move_range", 3.9)
                && Math.abs(m_20186_() - target.m_20186_()) < 2.5) {
            moves.add(heavyMove("heavy_slam", 78.0));
            moves.add(heavyMove("four_arm_rush", 78.0));
            moves.add(heavyMove("axe_kick_left", 76.0));
            moves.add(heavyMove("heavy_slam_right", 76.0));
            moves.add(heavyMove("uppercut_left", 76.0));
            moves.add(heavyMove("high_kick_right", 76.0));
            // Two points per visible enemy: with three nearby these score 80 and outrank
            // heavy_slam at 78.
            moves.add(heavyMove("spin_kick", 74 + crowd * 2));
            moves.add(heavyMove("stomp", 74 + crowd * 2));
        }
        if (!hitenLost && distance <= tuning("boss.heian.weapon_range", 5.5)
                && Math.abs(m_20186_() - target.m_20186_()) < 2.5) {
            moves.add(heavyMove("weapon_sword_right", 77.0));
            moves.add(heavyMove("weapon_sword_left", 77.0));
        }
        if (distance >= 6.0 && distance < tuning("boss.heian.lightning_range", 40.0)) {
            moves.add(new BossMove("weapon_lightning", 24, "boss_sukuna_heian_lightning", true, 82.0));
        }
        if (distance >= 6.0 && distance <= tuning("boss.heian.throw_range", 32.0)) {
            if (distance > 8.0) {
                moves.add(new BossMove("mahoraga_stones",
                        (int) tuning("boss.heian.stone_count", 9.0) * 2 + 10, "boss_sukuna_heian_stone_throw", false, 80.0));
            }
            moves.add(new BossMove("throw_rocks",
                    clipTicks("pickup_block_left") + clipTicks("throw_block_left"),
                    "boss_sukuna_heian_throw_rocks", false, 78.0));
        }
        boolean domain = m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (storyPhase >= 3 && !domain && f_19797_ > 120
                && distance < tuning("boss.heian.domain_radius", 24.0)) {
            moves.add(new BossMove("sukuna_shrine", 120, "boss_sukuna_heian_domain", true, 110.0));
        }
        // World dismantle from phase two onward.
        if (phase >= 2 && distance >= 6.0 && distance <= tuning("boss.heian.world_range", 48.0)) {
            moves.add(new BossMove("world_dismantle", 96, "boss_sukuna_heian_world_dismantle", true, 70.0));
        }
        // The furnace only while his domain is up: late in it, or any time while domain2Until is set.
        MobEffectInstance openDomain = m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (openDomain != null && distance >= 8.0 && distance <= 48.0
                && (domain2Until > 0 || openDomain.m_19557_() < tuning("boss.heian.fuga_domain_window", 200.0))) {
            moves.add(new BossMove("sukuna_fuga",
                    32 + 5 * clipTicks("jjc_open"), "boss_sukuna_heian_furnace",
                    true, domain2Until > 0 ? 96.0 : 85.0));
        }
        if (distance >= 4.0 && distance <= tuning("boss.heian.net_range", 32.0)
                && m_142582_(target)) {
            moves.add(new BossMove("dismantle_net", clipTicks("net_cast_boss"),
                    "boss_sukuna_heian_dismantle_net", true, 92.0));
        }
        // With the default radius of 24 this is offered up to 19.2 blocks.
        if (distance <= tuning("boss.heian.cleave_release_radius", 24.0) * 0.8) {
            moves.add(new BossMove("cleave_release", clipTicks("radial_release_boss"),
                    "boss_sukuna_heian_cleave_release", true, 94.0));
        }
        if (distance >= 4.0 && distance <= tuning("boss.heian.teleport_range", 24.0)
                && m_142582_(target)) {
            moves.add(new BossMove("teleport_strike", 3 + clipTicks("jjc_punch_left"),
                    "boss_sukuna_heian_teleport", false, 86.0));
        }
        if (storyPhase == 3 && distance >= 4.0 && distance <= tuning("boss.heian.dash_range", 16.0)) {
            moves.add(new BossMove("dash", 8, "boss_sukuna_heian_dash", false, 90.0));
        }
        if (distance > 3.0 && distance <= tuning("boss.heian.dismantle_range", 32.0)) {
            moves.add(new BossMove("sukuna_dismantle", 50, "boss_sukuna_heian_dismantle", true, 97.0));
        }
        if (distance <= 5.0) {
            moves.add(new BossMove("sukuna_cleave", 100, "boss_sukuna_heian_cleave_storm", true, 97.0));
        }
        if (distance < 16.0) {
            // The suffix is 1 to 3, so ids are sukuna_combo1 to sukuna_combo3; the set filters and
            // the only filter match these suffixed ids exactly.
            moves.add(new BossMove("sukuna_combo" + (1 + this.f_19796_.m_188503_(3)),
                    clipTicks("jjc_combo1"), "boss_sukuna_heian_jjc_combo", false, 95.0));
        }
        if (distance <= tuning("boss.heian.run_grab_range", 24.0)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            // Up close it drops to 76 so other melee moves win; from 5 blocks out it scores 92.
            moves.add(new BossMove("run_grab", 120, "boss_sukuna_heian_run_grab", false,
                    distance >= 5.0 ? 92.0 : 76.0));
        }
        // Head and leg slams only once his hiten is lost.
        if (hitenLost
                && distance <= tuning("boss.heian.head_slam_range", 3.5)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            // Both arms forward, then three lifts of right_arm_up plus 3 ticks each, a 16-tick
            // pause, then the throw.
            moves.add(new BossMove("head_slam", clipTicks("jjc_both_arm_front")
                    + 1 + 3 * (clipTicks("jjc_right_arm_up") + 2 + 1) + 16
                    + clipTicks("throw_single_right"),
                    "boss_sukuna_heian_head_slam", false, 84.0));
        }
        if (hitenLost
                && distance <= tuning("boss.heian.head_slam_range", 3.5)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            // The same sequence as head_slam without the 16-tick pause.
            moves.add(new BossMove("leg_slam", clipTicks("jjc_both_arm_front")
                    + 1 + 3 * (clipTicks("jjc_right_arm_up") + 2 + 1)
                    + clipTicks("throw_single_right"),
                    "boss_sukuna_heian_leg_slam", false, 84.0));
        }
        if (distance <= tuning("boss.heian.air_combo_range", 4.5)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            moves.add(new BossMove("air_combo", 60, "boss_sukuna_heian_air_combo", false, 86.0));
        }
        if (distance >= 6.0 && distance <= tuning("boss.heian.debris_range", 24.0)
                && m_142582_(target)) {
            moves.add(new BossMove("debris_drop", clipTicks("jjc_sword_to_right") + 4,
                    "boss_sukuna_heian_debris_drop", true, 82.0));
        }
        if (distance <= tuning("boss.heian.combo_selection_range", 3.6)) {
            moves.add(new BossMove("four_arm_combo", 40, "boss_sukuna_heian_combo", false, 75.0));
        }

        // The arm filter and the chase filter run before the only filter and before the choice, so
        // testing never brings back a blocked move.
        if (armsLost()) moves.removeIf(move -> FOUR_ARM_MOVES.contains(move.action()));
        // The chase drops ranged moves only while the target is outside melee range; once close,
        // every move is offered again.
        if (now < chaseUntil && distance > tuning("boss.heian.jjc_attack_range", 4.5)) {
            moves.removeIf(move -> RANGED_MOVES.contains(move.action()));
        }
        // Single-move isolation for fight testing: -Djjkur.boss.only=move_a,move_b filters
        // the option pool. Unset in play, so the filter is inert there.
        String only = System.getProperty("jjkur.boss.only");
        if (only != null) moves.removeIf(move -> !List.of(only.split(",")).contains(move.action()));
        BossMove chosen = chooseMove(target, moves);
        if (chosen != null && RANGED_MOVES.contains(chosen.action())) {
            // The chase window covers the move itself plus the chase ticks: a 50-tick dismantle
            // with 60 chase ticks blocks ranged moves for 110 ticks from now.
            chaseUntil = now + chosen.ticks()
                    + (long) tuning("boss.heian.chase_ticks", 60.0);
        }
    }

    @Override
    protected int decisionInterval() {
        return 1;
    }

    @Override
    protected int actionRecovery() {
        // The cast truncates, so tunings of 1.0 to 1.9 all give one tick.
        return (int) tuning("boss.heian.action_recovery", 1.0);
    }

    @Override
    protected boolean usesNativeDomain() {
        return true;
    }

    @Override
    protected boolean tryDodge(LivingEntity target) {
        long now = m_9236_().m_46467_();
        // Outside phase three he does not dodge in melee range while any close attack is ready, so
        // he attacks instead; phase three skips this check.
        if (storyPhase != 3 && m_20270_(target) <= tuning("boss.heian.jjc_attack_range", 4.5)
                && (abilityReady("boss_sukuna_heian_jjc_attack", now)
                || abilityReady("boss_sukuna_heian_jjc_knockback", now)
                || abilityReady("boss_sukuna_heian_jjc_barrage", now))) return false;
        // A roll above the chance skips the dodge, so 0.7 dodges about seven times in ten.
        if (this.f_19796_.m_188500_() > dodgeChance()) return false;
        return startAbility(DODGES[this.f_19796_.m_188503_(DODGES.length)], 8, target, "boss_sukuna_heian_dodge", false);
    }

    // Story phase three dodges far more often.
    private double dodgeChance() {
        return storyPhase == 3
                ? tuning("boss.heian.phase3_dodge_chance", 0.95)
                : tuning("boss.heian.dodge_chance", 0.7);
    }

    @Override
    protected boolean underMeleeAttack(LivingEntity target) {
        return visibleEnemies(6.0).stream()
                .anyMatch(enemy -> enemy.f_20911_);
    }

    @Override
    protected boolean interruptForDodge(String action, int tick, @Nullable LivingEntity target) {
        HeavyMove heavy = HEAVY_MOVES.get(action);
        long now = m_9236_().m_46467_();
        // Only a heavy move still in its wind-up, before its first strike, can be cancelled into a
        // dodge.
        if (heavy != null && target != null
                && tick < heavy.strikes()[0].from()
                && abilityReady("boss_sukuna_heian_dodge", now)) {
            if (nearestIncomingThreat() == null && !underMeleeAttack(target)) return false;
            if (this.f_19796_.m_188500_() > dodgeChance()) return false;
            // The current action ends and the combat cooldown is cleared before the dodge starts,
            // so the dodge is not blocked by the move it cancels.
            finishAction();
            m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            coupleAbilityCooldown("boss_sukuna_heian_dodge", now);
            if (FIGHT_LOG) System.out.println("BossFight dodgeCancel " + action + " tick=" + tick);
            return startAction(DODGES[this.f_19796_.m_188503_(DODGES.length)], 8, target);
        }
        return false;
    }

    // Incoming damage is scaled as if the boss had the team health pool; from story phase two
    // it is further divided by the phase toughness.
    @Override
    protected double incomingDamageScale() {
        double toughness = storyPhase >= 2 ? tuning("boss.heian.phase2_toughness", 1.5) : 1.0;
        // Own max health is divided by the larger of itself and the team pool, so before toughness
        // the scale never exceeds 1. With a max of 600 and 30000 this gives 0.02, and about 0.0133
        // in phase two.
        return m_21233_() / Math.max(m_21233_(), tuning("boss.heian.team_health", 30000.0)) / toughness;
    }

    private void tickBloodRct(ServerLevel level) {
        long now = level.m_46467_();
        // Energy is spent last, so it is only used when the other checks pass; a failed spend
        // starts nothing and leaves the cooldown untouched.
        if (now >= bloodRctUntil
                && m_21223_() < m_21233_() * tuning("boss.heian.rct_start_fraction", 0.65)
                && abilityReady("boss_sukuna_heian_rct", now)
                && spendDomainEnergy(tuning("boss.heian.rct_energy", 110.0))) {
            coupleAbilityCooldown("boss_sukuna_heian_rct", now);
            bloodRctUntil = now + (long) tuning("boss.heian.rct_duration", 60.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 0.8f, 0.6f);
            if (FIGHT_LOG) System.out.println("BossFight bloodRct start hp=" + Math.round(m_21223_())
                    + " gameTime=" + now);
        }
        // Healing stops at full health even while the window is open.
        if (now < bloodRctUntil && !(m_21223_() >= m_21233_())) {
            // The total heal is spread over the duration: 180 over 60 ticks gives 3 per tick. The
            // max with 1 keeps a duration tuned to zero from dividing by zero.
            m_5634_((float) (tuning("boss.heian.rct_heal", 180.0)
                    / Math.max(1.0, tuning("boss.heian.rct_duration", 60.0))));
            int blood = (int) tuning("boss.heian.rct_blood_particles", 12.0);
            if (blood > 0) {
                level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                        m_20185_(), m_20186_() + m_20206_() * 0.5, m_20189_(),
                        blood, m_20205_() * 0.25, m_20206_() * 0.25, m_20205_() * 0.25, 0.5);
            }
            return;
        }
    }


    private void tickDodge(String action, int tick) {
        // Only the first five ticks push him; the rest of the 8-tick dodge coasts.
        if (tick > 5) return;
        // left turns -90 degrees from his facing, right +90, and anything else, the back step,
        // 180.
        Vec3 direction = Vec3.m_82498_(0.0f, m_146908_()
                + (action.endsWith("left") ? -90 : action.endsWith("right") ? 90 : 180));
        double speed = tuning("boss.heian.dodge_speed", 0.95);
        // Vertical motion is kept, so a dodge does not cancel a fall or a jump.
        m_20334_(direction.f_82479_ * speed, m_20184_().f_82480_, direction.f_82481_ * speed);
        this.f_19812_ = true;
    }

    // Starts one of his own native JJC skills on the first tick; the action ends once the
    // skill value stored in his data changes.
    private void tickJjcSkill(String action, double skill, int tick) {
        CompoundTag data = getPersistentData();
        if (tick == 1) {
            m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
            ResetCounterProcedure.execute(this);
            // Writing skill on tick 1 starts the skill; tick 1 returns early, so the end check
            // first runs on tick 2.
            data.m_128347_("skill", skill);
            if (skill == 100 || skill == 101 || skill == 105) data.m_128347_("cnt6", 5);
            if (skill == 105) data.m_128347_("cnt7", 2);
            ownJjcSkill = skill;
            m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false));
            if (m_9236_() instanceof ServerLevel voiceLevel) {
                if (action.equals("sukuna_dismantle")) sayMaybe(voiceLevel, "dismantle", 0.5);
                else if (action.equals("sukuna_cleave")) sayMaybe(voiceLevel, "cleave", 0.5);
            }
            return;
        }
        // The action ends as soon as the stored skill differs from the one started, for example
        // when the skill clears it.
        if (data.m_128459_("skill") != skill) {
            if (FIGHT_LOG) System.out.println("BossFight skillEnd " + action + " tick=" + tick);
            finishAction();
        }
    }

    // The run-grab sequence: run at the target, grab it, hit it and throw it, optionally
    // together with a second victim held in the other hand.
    private void tickRunGrab(ServerLevel level, @Nullable LivingEntity target, int tick) {
        Vec3 forward = Vec3.m_82498_(0.0f, m_146908_());
        double speed = tuning("boss.heian.run_grab_speed", 0.95);
        // Tick 1 drops any earlier hold and resets the stage markers, so each run-grab starts from
        // the run-up.
        if (tick == 1) {
            releaseGrab();
            runGrabReachAt = 0;
            runGrabCaughtAt = 0;
            grabOpeningHealth = m_21223_();
        }

        if (runGrabReachAt == 0) {
            // The run-up gives up after 40 ticks or when the target is gone.
            if (target == null || tick > 40) {
                finishAction();
                return;
            }
            m_20334_(forward.f_82479_ * speed, m_20184_().f_82480_, forward.f_82481_ * speed);
            this.f_19812_ = true;
            if (m_20270_(target) <= tuning("boss.heian.run_grab_reach", 3.2)) {
                runGrabReachAt = tick;
                selectActionClip("grab_reach");
            }
            return;
        }

        if (grabbedVictim == null) {
            int at = tick - runGrabReachAt;
            if (at >= clipTicks("grab_reach")) {
                finishAction();
                return;
            }
            m_20334_(forward.f_82479_ * speed * 0.6, m_20184_().f_82480_,
                    forward.f_82481_ * speed * 0.6);
            this.f_19812_ = true;
            // Capture is tried from the second tick of the reach clip until that clip ends;
            // missing it ends the action.
            if (at >= 2 && tryRunGrabCapture(level, at)) {
                runGrabCaughtAt = tick;
                selectActionClip("grab_hold");
            }
            return;
        }

        // The grab breaks if the victim is gone, no longer eligible, claimed elsewhere, or he has
        // lost 2.5% of max health since tick 1. With 1000 max health that is 25, damage during the
        // run-up included.
        if (!(level.m_8791_(grabbedVictim) instanceof LivingEntity victim)
                || !eligibleGrabTarget(victim) || claimedByAnother(victim, level.m_46467_())
                || grabOpeningHealth - m_21223_() >= m_21233_()
                        * tuning("boss.heian.grab_break_hp", 0.025)) {
            finishAction();
            return;
        }
        int held = tick - runGrabCaughtAt;
        // A second victim can only be added during the first 12 held ticks.
        if (held < 12 && secondVictim == null) tryRunGrabSecond(level, held);
        LivingEntity second = secondVictim != null
                && level.m_8791_(secondVictim) instanceof LivingEntity other
                        && eligibleGrabTarget(other) && !claimedByAnother(other, level.m_46467_())
                        ? other : null;
        if (second == null) releaseSecondVictim();
        // Stages: hold 0 to 11, right hits 12 to 26, left hits 27 to throwAt - 1, then the throw.
        // Alone throwAt is 27, so the left-hit stage is skipped.
        if (held == 12) runGrabThrowAt = second != null ? 43 : 27;
        int throwAt = runGrabThrowAt;

        String clip = held < 12 ? "grab_hold"
                : held < 27 ? "grab_hit_right"
                : held < throwAt ? "grab_hit_left" : "grab_throw_both";
        int clipTick = held < 12 ? held
                : held < 27 ? held - 12
                : held < throwAt ? held - 27 : held - throwAt;
        if (held == 12 || held == 27 || held == throwAt) selectActionClip(clip);

        float budget = abilityDamage("boss_sukuna_heian_run_grab");
        if (held < throwAt) {
            m_20334_(forward.f_82479_ * speed * 0.8, m_20184_().f_82480_,
                    forward.f_82481_ * speed * 0.8);
            this.f_19812_ = true;
        }
        if (held == 16) {
            damageTargetInCombo(victim, budget * 0.45f, 0.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0f, 0.7f);
            if (FIGHT_LOG) System.out.println("BossFight runGrab hit tick=" + tick);
        }
        // The second victim's hit falls inside the left-hit stage, which only exists when there
        // are two.
        if (held == 33 && second != null) {
            damageTargetInCombo(second, budget * 0.45f, 0.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0f, 0.7f);
            if (FIGHT_LOG) System.out.println("BossFight runGrab hit second tick=" + tick);
        }
        // The throw lands at held 48 alone or 64 with two; together with the earlier 45% hit each
        // victim takes 85% of the budget.
        if (held == throwAt + 21) {
            double power = tuning("boss.heian.run_grab_throw", 1.4);
            damageTargetInCombo(victim, budget * 0.4f, 0.0);
            // Two victims are turned 0.25 apart each way so they fly apart. The 0.45 lift is added
            // after scaling, so the throw power does not change it.
            setVictimMotion(victim, forward.m_82524_(second != null ? -0.25f : 0.0f)
                    .m_82490_(power).m_82520_(0.0, 0.45, 0.0));
            if (second != null) {
                damageTargetInCombo(second, budget * 0.4f, 0.0);
                setVictimMotion(second, forward.m_82524_(0.25f)
                        .m_82490_(power).m_82520_(0.0, 0.45, 0.0));
            }
            level.m_5594_(null, m_20183_(), SoundEvents.f_12314_, SoundSource.HOSTILE, 1.0f, 0.6f);
            if (FIGHT_LOG) System.out.println("BossFight runGrab throw tick=" + tick
                    + " two=" + (second != null));
            // Returning here skips the alive check and the carry once the victims are released.
            releaseGrab();
            return;
        }
        if (!victim.m_6084_()) {
            finishAction();
            return;
        }
        Vec3 left = contactPoint(clip, "lower_hand_left", clipTick);
        Vec3 right = contactPoint(clip, "lower_hand_right", clipTick);
        // Alone, the victim is held between both lower hands; with two, the first stays in
        // firstGrabHand and the second takes the other.
        Vec3 firstHand = second == null ? left.m_82549_(right).m_82490_(0.5)
                : firstGrabHand.equals("lower_hand_left") ? left : right;
        // Losing the first victim ends the action, but losing the second only drops the second.
        if (!carryVictim(level, victim, firstHand)) {
            finishAction();
            return;
        }
        if (second != null && !carryVictim(level, second,
                firstGrabHand.equals("lower_hand_left") ? right : left)) {
            releaseSecondVictim();
        }
    }

}
