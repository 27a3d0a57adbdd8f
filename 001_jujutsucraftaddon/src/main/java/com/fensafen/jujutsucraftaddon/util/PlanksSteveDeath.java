/*
 * Runs a timed death sequence for a living entity. begin reads tuning values from WoodTechnique
 * and snapshots the entity's position, yaw and a UUID-based seed into a new tag, which the caller
 * keeps. It also resets two once-only flags in the entity's persistent data. Callers pass that tag
 * to age, bodyScale, hideBody, cullingRadius and blastCenter for per-frame values, and to tick on
 * each server tick. tick plays the form sounds once after the intro and fires the burst once at
 * BurstTick. The flags live on the entity rather than in the tag, so begin must run before tick,
 * and cleanup removes them.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PlanksSteveDeath {
    /**
     * Both keys are stored in the entity's persistent data, not in the tag. tick never writes to
     * the tag it is given, so these flags are what stop each event from firing on every later
     * tick.
     */
    private static final String BURST_DONE = "JJKURPlanksSteveDeathBurstDone";
    private static final String FORM_DONE = "JJKURPlanksSteveDeathFormDone";

    private PlanksSteveDeath() {
    }

    /**
     * Phase ends are stored as ticks counted from Start, and config values are truncated to int.
     * For example, intro 20, growth 30, hold 10 and debris 40 give BurstTick 60 and Life 100. The
     * seed XORs the two UUID halves, so the same entity always gets the same seed.
     */
    public static CompoundTag begin(LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        int intro = (int) WoodTechnique.value("planks_steve.death.intro_ticks");
        int growth = (int) WoodTechnique.value("planks_steve.death.growth_ticks");
        int hold = (int) WoodTechnique.value("planks_steve.death.hold_ticks");
        int debris = (int) WoodTechnique.value("planks_steve.death.debris_ticks");
        tag.m_128356_("Start", entity.m_9236_().m_46467_());
        tag.m_128405_("Intro", intro);
        tag.m_128405_("Growth", growth);
        tag.m_128405_("BurstTick", intro + growth + hold);
        tag.m_128405_("Life", intro + growth + hold + debris);
        tag.m_128405_("DebrisTicks", debris);
        tag.m_128347_("Size", WoodTechnique.value("planks_steve.death.size"));
        tag.m_128347_("Radius", WoodTechnique.value("planks_steve.death.radius"));
        tag.m_128347_("Speed", WoodTechnique.value("planks_steve.death.debris_speed"));
        tag.m_128347_("Gravity", WoodTechnique.value("planks_steve.death.gravity"));
        tag.m_128347_("Shake", WoodTechnique.value("planks_steve.death.shake"));
        tag.m_128347_("SoundVolume", WoodTechnique.value("planks_steve.death.sound_volume"));
        tag.m_128347_("X", entity.m_20185_());
        tag.m_128347_("Y", entity.m_20186_());
        tag.m_128347_("Z", entity.m_20189_());
        tag.m_128350_("Yaw", entity.m_146908_());
        tag.m_128356_("Seed", entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits());
        entity.getPersistentData().m_128379_(BURST_DONE, false);
        entity.getPersistentData().m_128379_(FORM_DONE, false);
        return tag;
    }

    /**
     * Returns the age in ticks with the partial tick added for smooth rendering, or -1 if begin's
     * tag has no Start. For example, Start 1000, gameTime 1010 and partialTick 0.5 give 10.5.
     */
    public static double age(CompoundTag tag, long gameTime, float partialTick) {
        return !tag.m_128441_("Start") ? -1.0 : gameTime + partialTick - tag.m_128454_("Start");
    }

    /**
     * The scale stays 1 until Intro, then falls to 0 over 6 ticks along a smoothstep curve. With
     * Intro 20, age 23 gives t = 0.5, which smooths to 0.5, so the scale is 0.5. From age 26 on,
     * the scale is 0.
     */
    public static double bodyScale(CompoundTag tag, double age) {
        if (!tag.m_128441_("Start") || age < tag.m_128451_("Intro"))
            return 1.0;
        double shrink = (age - tag.m_128451_("Intro")) / 6.0;
        return 1.0 - smooth(shrink);
    }

    /**
     * Becomes true once the shrink has finished, which is at age Intro + 6 or later.
     */
    public static boolean hideBody(CompoundTag tag, double age) {
        return bodyScale(tag, age) <= 0.0;
    }

    /**
     * An empty tag gives a small default of 2. Otherwise the radius covers the body size plus the
     * distance debris can travel at Speed over DebrisTicks, with margins added. For example, Size
     * 2, Speed 0.5 and DebrisTicks 40 give 3.6 + 26 + 4 = 33.6.
     */
    public static double cullingRadius(CompoundTag tag) {
        if (tag.m_128456_())
            return 2.0;
        return tag.m_128459_("Size") * 1.8
                + tag.m_128459_("Speed") * tag.m_128451_("DebrisTicks") * 1.3
                + 4.0;
    }

    /**
     * The center sits one block above the stored position of the entity's feet.
     */
    public static Vec3 blastCenter(CompoundTag tag) {
        return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y") + 1.0, tag.m_128459_("Z"));
    }

    public static void tick(LivingEntity entity, CompoundTag tag) {
        // The burst logic runs only on the server and only for a tag created by begin.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !tag.m_128441_("Start"))
            return;
        double age = age(tag, level.m_46467_(), 0.0F);
        // Nothing happens before Start or from Life onward, so the sounds and the burst fall
        // inside the range [0, Life).
        if (age < 0.0 || age >= tag.m_128451_("Life"))
            return;
        CompoundTag owner = entity.getPersistentData();
        float volume = (float) tag.m_128459_("SoundVolume");
        Vec3 center = blastCenter(tag);
        // The first tick at or after Intro sets FORM_DONE and plays the two form sounds once.
        if (age >= tag.m_128451_("Intro") && !owner.m_128471_(FORM_DONE)) {
            owner.m_128379_(FORM_DONE, true);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_12628_, SoundSource.HOSTILE, volume * 0.9F, 0.55F);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_12635_, SoundSource.HOSTILE, volume * 1.2F, 0.5F);
        }
        // BURST_DONE is set before any health changes, so every later tick returns here even if
        // the loop below is interrupted.
        if (age < tag.m_128451_("BurstTick") || owner.m_128471_(BURST_DONE))
            return;
        owner.m_128379_(BURST_DONE, true);
        double radius = tag.m_128459_("Radius");
        double radiusSq = radius * radius;
        int affected = 0;
        // The box query returns a cube inflated by the radius, and the squared-distance check
        // trims it to a sphere. The loop skips the dying entity itself, targets already at 1
        // health or less, and creative or spectator players. Other targets are set to exactly 1
        // health and counted.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius), LivingEntity::m_6084_)) {
            if (target == entity || target.m_21223_() <= 1.0F
                    || target.m_20182_().m_82557_(center) > radiusSq)
                continue;
            if (target instanceof Player player && (player.m_7500_() || player.m_5833_()))
                continue;
            target.m_21153_(1.0F);
            ++affected;
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, volume * 4.0F, 0.65F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12630_, SoundSource.HOSTILE, volume * 3.0F, 0.5F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12059_, SoundSource.HOSTILE, volume * 2.0F, 0.7F);
        // This log line is written only when the JVM system property named here is set to true.
        if (Boolean.getBoolean("jjkur.msb1Capture"))
            JujutsucraftaddonMod.LOGGER.info(
                    "MSB1_DEATH_BURST id={} age={} radius={} affected={} x={} y={} z={}",
                    entity.m_19879_(), age, radius, affected,
                    center.f_82479_, center.f_82480_, center.f_82481_);
    }

    /**
     * Only the two flags are removed; the caller's tag is left as it is.
     */
    public static void cleanup(LivingEntity entity) {
        entity.getPersistentData().m_128473_(BURST_DONE);
        entity.getPersistentData().m_128473_(FORM_DONE);
    }

    /**
     * Smoothstep clamped to [0, 1], computed as 3v² − 2v³. For example, 0.25 gives 0.15625.
     */
    private static double smooth(double t) {
        double v = Math.max(0.0, Math.min(1.0, t));
        return v * v * (3.0 - 2.0 * v);
    }
}
