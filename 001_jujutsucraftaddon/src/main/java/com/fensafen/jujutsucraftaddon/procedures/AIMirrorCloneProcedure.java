/*
 * Runs a server-side combat loop for a MirrorCloneEntity, keeping its state in the clone's
 * persistent data. Each call first advances any active multi-swap chain. With no live target it
 * clears the counters. Otherwise the clone waits while a skill is running and acts only on every
 * eleventh call. Once allowed, it either falls back to ProcedureCompat.calculateAttack during a
 * combat cooldown or picks an action by distance band and a rotating step counter, then sets a
 * combat-cooldown effect so later calls fall back until it ends.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.compat.ProcedureCompat;
import com.fensafen.jujutsucraftaddon.entity.MirrorCloneEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AIMirrorCloneProcedure {
    /**
     * cnt_x must exceed this value before the clone acts.
     */
    private static final double ACTION_GATE_TICKS = 10.0D;
    private static final double FAR_RANGE = 10.0D;
    private static final double CLOSE_RANGE = 5.0D;
    /**
     * The int step counter that rotates both the mid-range and the close-range choices.
     */
    private static final String STEP_KEY = "jjku_mirror_step";
    private static final int CD_SWAP = 60;
    private static final int CD_COMBO = 45;
    private static final int CD_LARIAT = 55;
    private static final int CD_BLACK_FLASH = 90;

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof MirrorCloneEntity clone && !clone.m_9236_().m_5776_()) {
            try {
                // The chain is advanced before the target check, so it keeps going even when the
                // clone has no target.
                if (TodoMultiSwapProcedure.hasActiveChain(clone)) {
                    TodoMultiSwapProcedure.tickChain(clone);
                }

                LivingEntity target = clone.m_5448_();
                // A missing or dead target resets both counters and stores an empty TARGET_UUID.
                if (target == null || !target.m_6084_()) {
                    clone.getPersistentData().m_128347_("cnt_x", 0.0D);
                    clone.getPersistentData().m_128347_("cnt_target", 0.0D);
                    clone.getPersistentData().m_128359_("TARGET_UUID", "");
                    return;
                }

                clone.getPersistentData().m_128359_("TARGET_UUID", target.m_20149_());
                // cnt_target counts calls with a live target and stops at 1200.
                clone.getPersistentData().m_128347_("cnt_target", Math.min(1200.0D, clone.getPersistentData().m_128459_("cnt_target") + 1.0D));
                // A nonzero skill means an action is still in progress, so no new one starts until
                // skill returns to 0.
                if (clone.getPersistentData().m_128459_("skill") != 0.0D) {
                    return;
                }

                double cntX = clone.getPersistentData().m_128459_("cnt_x") + 1.0D;
                clone.getPersistentData().m_128347_("cnt_x", cntX);
                // Starting from 0, calls one to ten return here. The eleventh reaches 11, which is
                // greater than 10, resets cnt_x to 0 and goes on.
                if (cntX <= ACTION_GATE_TICKS) {
                    return;
                }
                clone.getPersistentData().m_128347_("cnt_x", 0.0D);

                if (clone.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) {
                    ProcedureCompat.calculateAttack(world, clone);
                    return;
                }

                double distance = Math.sqrt(clone.m_20280_(target));
                // getInt returns 0 for a missing key. The step increments on every call that
                // reaches this point, including far-range calls that only turn the clone.
                int step = clone.getPersistentData().m_128451_(STEP_KEY);
                clone.getPersistentData().m_128405_(STEP_KEY, step + 1);

                if (distance > FAR_RANGE) {
                    faceTarget(clone, target);
                } else if (distance > CLOSE_RANGE) {
                    // Even steps try the multi-swap and odd steps try the fake clap. A failed
                    // attempt falls back to calculateAttack and sets no cooldown.
                    if (step % 2 == 0) {
                        if (TodoMultiSwapProcedure.execute(clone, world)) {
                            setCooldown(clone, CD_SWAP);
                        } else {
                            ProcedureCompat.calculateAttack(world, clone);
                        }
                    } else {
                        faceTarget(clone, target);
                        if (TodoFakeClapProcedure.execute(clone, world)) {
                            setCooldown(clone, TodoFakeClapProcedure.fakeClapCooldown());
                        } else {
                            ProcedureCompat.calculateAttack(world, clone);
                        }
                    }
                } else {
                    faceTarget(clone, target);
                    // Step 4 gives 4 % 3 = 1, so the clone casts skill 2006 with a 55-tick
                    // cooldown.
                    switch (step % 3) {
                        case 0 -> castNative(clone, 2007.0D, CD_COMBO);
                        case 1 -> castNative(clone, 2006.0D, CD_LARIAT);
                        default -> castNative(clone, 2015.0D, CD_BLACK_FLASH);
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so one failing call does not stop later
                // ticks.
                JujutsucraftaddonMod.LOGGER.error("AIMirrorCloneProcedure failed", e);
            }
        }
    }

    /**
     * The cursed-technique effect lasts Integer.MAX_VALUE ticks, so it stays on as long as nothing
     * else removes it.
     */
    private static void castNative(MirrorCloneEntity clone, double skill, int cooldownTicks) {
        ResetCounterProcedure.execute(clone);
        clone.getPersistentData().m_128347_("skill", skill);
        clone.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
        setCooldown(clone, cooldownTicks);
    }

    private static void setCooldown(MirrorCloneEntity clone, int ticks) {
        // The presence of this effect is what sends later calls down the calculateAttack fallback.
        clone.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
    }

    private static void faceTarget(MirrorCloneEntity clone, LivingEntity target) {
        double dx = target.m_20185_() - clone.m_20185_();
        double dz = target.m_20189_() - clone.m_20189_();
        // The height difference is measured between the two eye heights.
        double dy = (target.m_20186_() + (double) target.m_20192_()) - (clone.m_20186_() + (double) clone.m_20192_());
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // atan2(dz, dx) in degrees minus 90 turns the angle into the game's yaw. For a target
        // straight along +z, dx = 0 and dz = 1, so atan2 is 90 and the yaw is 0.
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        // The angle is negated, so a target above the clone gives a negative pitch.
        float pitch = (float) -(Mth.m_14136_(dy, horizontal) * (180.0D / Math.PI));
        clone.m_146922_(yaw);
        clone.m_146926_(pitch);
        // Setting the head and body yaw as well keeps them turned the same way as the body
        // rotation.
        clone.f_20885_ = yaw;
        clone.f_20883_ = yaw;
        // The look control also tracks the target, turning at most 30 degrees in yaw and pitch.
        clone.m_21563_().m_24960_(target, 30.0F, 30.0F);
    }
}
