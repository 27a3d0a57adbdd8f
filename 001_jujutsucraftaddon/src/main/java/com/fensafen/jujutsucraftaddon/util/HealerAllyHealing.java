package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Healer RCT for JJKU professions. Each pulse applies JJC's {@code reverse_cursed_technique}
 * effect to the target for one second and charges the healer cursed energy and fatigue.
 */
public final class HealerAllyHealing {

    /**
     * Both keys live in the target's persistent data, so the pulse timestamp and exp cooldown are
     * per target and shared by every healer.
     */
    private static final String K_LAST_FULL_EXP = "jjkuHealerFullExpAt";
    private static final String K_LAST_PULSE = "jjkuHealerRctPulseAt";

    public static final int RCT_PULSE_TICKS = 20; // one pulse per second.
    private static final double JJC_CE_PER_TICK = 10.0; // CE per tick of healing, before fatigue scaling.
    private static final int JJC_FATIGUE_MAX_TICKS = 6000; // 300 seconds.
    private static final int JJC_FATIGUE_STEP = 600; // 30-second fatigue step.
    private static final int JJC_FATIGUE_STEP_CAP = 10;
    private static final double JJC_FATIGUE_STEP_WEIGHT = 0.40;
    private static final int FULL_HEAL_CREDIT_TICKS = 40; // exp only if RCT reached the ally recently.

    private HealerAllyHealing() {}

    /**
     * Any Throwable is logged and swallowed so a failing heal never escapes the per-tick caller.
     */
    public static void tick(Entity entity) {
        try {
            tickInner(entity);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] Healer ally healing failed (crash prevented)", t);
        }
    }

    private static void tickInner(Entity entity) {
        if (!(entity instanceof ServerPlayer healer)) {
            return;
        }
        if (!healer.m_6144_()) { // only while holding shift.
            return;
        }
        if (!"Healer".equals(ProfessionSystem.professionOf(healer))) {
            return;
        }
        // One pulse over every ally in range, once per 20 ticks.
        if (healer.f_19797_ % RCT_PULSE_TICKS != 0) {
            return;
        }

        double radius = ProfessionSystem.cfg("healer_ally_heal_radius", 8.0);
        // A zero or negative configured radius turns ally healing off.
        if (radius <= 0.0) {
            return;
        }

        // The box is the healer's block grown by radius on each side, a cube rather than a sphere.
        List<LivingEntity> around = healer.m_9236_().m_45976_(LivingEntity.class,
                new AABB(healer.m_20183_()).m_82400_(radius));

        boolean enemiesToo = healsEnemies(healer.m_9236_());
        boolean healedSomeone = false;
        for (LivingEntity t : around) {
            if (t == null || t == healer || !t.m_6084_()) {
                continue;
            }
            // With the heal-enemies gamerule on, every living entity in range except the healer is
            // a target.
            if (!enemiesToo && !ProfessionSpecial.isAlly(healer, t)) {
                continue;
            }
            if (rctHeal(healer, t, true)) {
                healedSomeone = true;
            }
        }

        // Particles on the healer while healing.
        if (healedSomeone && healer.m_9236_() instanceof ServerLevel sl) {
            // Particles show only if at least one pulse landed this tick, including a Cursed
            // Spirit burn.
            sl.m_8767_(ParticleTypes.f_123750_, healer.m_20185_(), healer.m_20186_() + 1.0,
                    healer.m_20189_(), 2, 0.6, 0.6, 0.6, 0.0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shared RCT pulse.

    /**
     * Fires one RCT pulse at {@code target}: grants {@code reverse_cursed_technique} for 1s at the
     * healer's own RCT amplifier. Cursed Spirits are damaged instead of healed.
     *
     * @param healer   pays the CE and fatigue
     * @param target   the entity to heal or, for a Cursed Spirit, to damage
     * @param grantExp grant the full-heal exp bonus when the target is already at full HP
     * @return false on missing or dead entities, client side, RCT disabled, full HP on a non-curse
     *         target, or not enough CE
     */
    public static boolean rctHeal(ServerPlayer healer, LivingEntity target, boolean grantExp) {
        if (healer == null || target == null || !target.m_6084_()) {
            return false;
        }
        if (target.m_9236_().m_5776_()) {
            return false;
        }
        // RCT disabled by gamerule.
        if (healer.m_9236_().m_6106_().m_5470_()
                .m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT)) {
            return false;
        }

        boolean curse = GetoSpiritRules.isCursedSpiritEntity(target);
        long now = target.m_9236_().m_46467_();

        // Full HP: nothing to heal, but a recent pulse may earn the "fully healed" exp.
        if (!curse && target.m_21223_() >= target.m_21233_()) {
            // A full-HP target costs nothing, so exp can be earned with an empty pool.
            if (grantExp) {
                awardFullHealExp(healer, target, now);
            }
            return false;
        }

        // The pulse is paid up front; no CE means no heal.
        if (!chargeHealer(healer)) {
            // Pulses fall on multiples of 20 ticks, so this shows the warning on every other pulse
            // only.
            if (healer.f_19797_ % FULL_HEAL_CREDIT_TICKS == 0) {
                healer.m_5661_(Component.m_237113_("§cNot enough cursed energy to heal."), true);
            }
            return false;
        }

        // Cursed Spirit: RCT damages it instead of healing.
        if (curse) {
            return burnCurse(healer, target);
        }

        // The full-heal exp credit needs a fresh landing timestamp.
        target.getPersistentData().m_128356_(K_LAST_PULSE, now);
        // The effect lasts exactly one pulse, so healing stops within a second of the last charged
        // pulse. It uses the healer's own RCT amplifier, 0 if the healer has none.
        target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                RCT_PULSE_TICKS, rctAmp(healer), false, false));
        return true;
    }

    /** Damages a Cursed Spirit by the amount one pulse would heal. */
    private static boolean burnCurse(ServerPlayer healer, LivingEntity curse) {
        // Max HP 20 at amp 0: 20/160 × 12.5 × 0.1 × 20 = 3.125 damage; at amp 2 the factor is
        // 27.5, giving 6.875.
        float damage = (float) healPerPulse(curse, rctAmp(healer));
        if (damage <= 0.0f) {
            return false;
        }
        // A player-attack source credits the healer as the attacker.
        curse.m_6469_(healer.m_269291_().m_269075_(healer), damage);
        return true;
    }

    /** Amount for one pulse, scaled by the target's max HP and the healer's RCT amplifier. */
    private static double healPerPulse(LivingEntity target, int amp) {
        double amount = 12.5 + Math.abs(amp) * 7.5;
        return target.m_21233_() / 160.0 * amount * 0.1 * RCT_PULSE_TICKS;
    }

    /** Gamerule: healers also heal non-allies. See JujutsucraftaddonModGameRules.JJKU_HEALER_HEALS_ENEMIES */
    public static boolean healsEnemies(Level level) {
        return level.m_6106_().m_5470_()
                .m_46207_(JujutsucraftaddonModGameRules.JJKU_HEALER_HEALS_ENEMIES);
    }

    /** Pays one pulse of healing before the heal lands. Pool empty means no heal and no progress. */
    private static boolean chargeHealer(ServerPlayer healer) {
        LazyOptional<JujutsucraftModVariables.PlayerVariables> cap =
                healer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        // Only a positive pool is required; the pool is never compared with the cost.
        if (cap.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower <= 0) {
            return false;
        }
        // The divisor lowers the cost as fatigue grows: no fatigue 10/1.0 × 20 = 200 CE per pulse;
        // 10 steps 10/5.0 × 20 = 40.
        double cost = JJC_CE_PER_TICK / fatigueFactor(healer) * RCT_PULSE_TICKS;
        // The cost goes to PlayerCursePowerChange, not straight to PlayerCursePower.
        cap.ifPresent(vars -> vars.PlayerCursePowerChange -= cost);

        int current = fatigueTicks(healer);
        // The fatigue effect is replaced with its remaining time plus one pulse worth, capped at
        // 6000 ticks.
        healer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(),
                Math.min(current + fatiguePerTick(healer) * RCT_PULSE_TICKS, JJC_FATIGUE_MAX_TICKS),
                0, false, false));
        return true;
    }

    /**
     * Fatigue ticks added per tick of healing: the gamerule fatigue rate divided by the healer's
     * level-based divisor, rounded, and at least 1.
     */
    private static int fatiguePerTick(ServerPlayer healer) {
        int rate = JujutsucraftaddonModGameRules.getFatigueRate(healer.m_9236_());
        double div = ProfessionSystem.healerFatigueDiv(ProfessionSystem.levelOf(healer));
        int perTick = (int) Math.max(1L, Math.round(rate / div));
        // RCT Endurance halves this (still a floor of 1).
        if (SkillTreeData.hasNode(healer, "rct_endurance")) {
            // Integer halving: 3 becomes 1, and 1 stays 1.
            perTick = Math.max(1, perTick / 2);
        }
        return perTick;
    }

    /** CE cost divisor that grows with fatigue: +0.4 per 30-second step, up to 10 steps. */
    private static double fatigueFactor(LivingEntity e) {
        int dur = fatigueTicks(e);
        // 1800 ticks left gives 3 steps and a factor of 2.2. The 10-step cap meets the 6000-tick
        // fatigue maximum, so the factor tops out at 5.0.
        int steps = Math.min(Math.max(dur, 0) / JJC_FATIGUE_STEP, JJC_FATIGUE_STEP_CAP);
        return 1.0 + steps * JJC_FATIGUE_STEP_WEIGHT;
    }

    private static int fatigueTicks(LivingEntity e) {
        MobEffectInstance eff = e.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
        return eff == null ? 0 : eff.m_19557_();
    }

    /** Amplifier of the healer's own RCT effect, 0 if none. */
    private static int rctAmp(LivingEntity healer) {
        MobEffectInstance eff = healer.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        // A negative amplifier counts as 0.
        return eff == null ? 0 : Math.max(0, eff.m_19564_());
    }

    /** Exp when a recent RCT pulse left a non-curse target at full HP, limited by a cooldown. */
    private static void awardFullHealExp(ServerPlayer healer, LivingEntity target, long now) {
        CompoundTag td = target.getPersistentData();
        long pulse = td.m_128454_(K_LAST_PULSE);
        // A missing timestamp reads as 0. Credit needs a landing within the last 40 ticks, two
        // pulses.
        if (pulse <= 0L || now - pulse > FULL_HEAL_CREDIT_TICKS) {
            return;
        }
        long last = td.m_128454_(K_LAST_FULL_EXP);
        // Configured in seconds; the default 30 is 600 ticks, and a negative value means no
        // cooldown.
        long cd = (long) Math.max(0.0, ProfessionSystem.cfg("healer_ally_full_exp_cooldown", 30.0) * 20.0);
        if (last > 0L && now - last < cd) {
            return;
        }
        td.m_128356_(K_LAST_FULL_EXP, now);
        // Clearing the pulse means the next award needs a fresh landing, not just a later full-HP
        // check.
        td.m_128356_(K_LAST_PULSE, 0L);
        ProfessionSystem.addExp(healer, ProfessionSystem.cfg("healer_ally_full_exp", 10.0));
        healer.m_5661_(Component.m_237113_("§a+ Ally fully healed"), true);
    }
}
