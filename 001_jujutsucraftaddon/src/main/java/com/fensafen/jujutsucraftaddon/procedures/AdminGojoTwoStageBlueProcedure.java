/*
 * Runs a server-side two-stage Blue ability for authorized admin Gojo players, tracked as a phase,
 * a sequence token and start ticks in the player's persistent data. A released charge spawns a
 * ring of Blue entities that orbit the player and pull nearby living entities. A second activation
 * during the ring phase lifts them to a merge point above the player's eyes, where they are
 * replaced by one giant Blue that pulls everything in a large radius and kills whatever reaches
 * its core. Each tick the player handler advances the orbit, the ascent or the giant timeout,
 * while each Blue runs its own tick and discards itself once its token no longer matches its
 * owner's current sequence.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.EntityVectorProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder of static handlers; all sequence state lives in NBT on the player and on each
 * spawned Blue, so any method can pick up a sequence from the tags alone.
 */
public final class AdminGojoTwoStageBlueProcedure {
    /**
     * Entity flag for a ring Blue; ringBlues, tickRingBlue and discardOwnedEntities select
     * entities by it.
     */
    public static final String NBT_RING_BLUE = "jjku_admin_gojo_blue_ring_entity";
    public static final String NBT_GIANT_BLUE = "jjku_admin_gojo_blue_giant_entity";
    /**
     * Charge fraction in 0..1, stored on the player and copied onto every ring Blue and the giant
     * Blue; sizes and radii are interpolated from it.
     */
    public static final String NBT_CHARGE_PROGRESS = "jjku_admin_gojo_blue_charge_progress";

    /**
     * Player-side phase; an absent key reads as 0, which every method here treats as idle.
     */
    private static final String NBT_PHASE = "jjku_admin_gojo_blue_sequence_phase";
    /**
     * UUID string made fresh for each ring; Blues carry the same value under NBT_ENTITY_TOKEN, and
     * a mismatch makes a Blue discard itself, so leftovers from an earlier sequence cannot join a
     * new one.
     */
    private static final String NBT_TOKEN = "jjku_admin_gojo_blue_sequence_token";
    private static final String NBT_STARTED_AT = "jjku_admin_gojo_blue_sequence_started_at";
    private static final String NBT_ASCENT_STARTED_AT = "jjku_admin_gojo_blue_ascent_started_at";
    /**
     * Number of ring Blues spawned; the ring and ascent ticks collapse the sequence when the live
     * count differs from it.
     */
    private static final String NBT_EXPECTED_COUNT = "jjku_admin_gojo_blue_ring_count";
    private static final String NBT_GIANT_LIFETIME = "jjku_admin_gojo_blue_giant_lifetime";
    private static final String NBT_ENTITY_TOKEN = "jjku_admin_gojo_blue_entity_token";
    private static final String NBT_RING_INDEX = "jjku_admin_gojo_blue_ring_index";
    /**
     * Per-Blue start position for the ascent, captured once in beginAscent so the lerp in
     * tickAscent has a fixed origin.
     */
    private static final String NBT_ASCENT_X = "jjku_admin_gojo_blue_ascent_x";
    private static final String NBT_ASCENT_Y = "jjku_admin_gojo_blue_ascent_y";
    private static final String NBT_ASCENT_Z = "jjku_admin_gojo_blue_ascent_z";

    private static final int PHASE_RING = 1;
    private static final int PHASE_ASCENT = 2;
    private static final int PHASE_GIANT = 3;

    /**
     * Ability ids passed to the CE cost multiplier and the cooldown balance; stage one uses the
     * normal Blue id, stage two the max Blue id.
     */
    private static final String BLUE_ID = "gojo_blue";
    private static final String MAX_BLUE_ID = "gojo_blue_max";

    private AdminGojoTwoStageBlueProcedure() {}

    /** Starts the ascent while a ring is formed; with no active sequence it begins the ring charge. */
    public static void activate(LevelAccessor world, Entity source) {
        // Only server levels and authorized server players proceed; in the ascent and giant phases
        // neither branch below matches, so further presses do nothing.
        if (!(world instanceof ServerLevel level) || !(source instanceof ServerPlayer player)
                || !AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(player)) {
            return;
        }
        int phase = player.getPersistentData().m_128451_(NBT_PHASE);
        if (phase == PHASE_RING) {
            beginAscent(level, player);
        } else if (phase == 0) {
            // With no sequence active, hands off to the canonical ability's charge start rather
            // than forming a ring directly.
            AdminGojoCanonicalAbilitiesProcedure.beginBlueCharge(world, player);
        }
    }

    /** Forms the ring of Blues once the charge is released. */
    public static void releaseChargedRing(ServerLevel level, ServerPlayer player, double chargeProgress) {
        // hasState rejects a release while any phase is active, so a second ring cannot overlap a
        // running sequence.
        if (level == null || player == null || hasState(player)) {
            return;
        }
        double clampedCharge = clamp01(chargeProgress);
        // Stored on the player before createRing because ringPosition reads the ring radius from
        // this key; createRing removes it again if the ring fails.
        player.getPersistentData().m_128347_(NBT_CHARGE_PROGRESS, clampedCharge);
        createRing(level, player, clampedCharge);
    }

    /**
     * Stage-one cost is the configured value (default 20) times the Blue CE multiplier, floored at
     * 0.
     */
    public static double effectiveStageOneCost() {
        return stageCost("admin_gojo.blue.stage1_ce_cost", 20.0, BLUE_ID);
    }

    /**
     * Refuses a player who already has a sequence, is on cooldown, is under Domain Amplification
     * or lacks the CE; createRing checks cost and effects again at release.
     */
    static boolean canBeginRingCharge(ServerPlayer player) {
        return player != null && !hasState(player)
                && canStartStage(player, effectiveStageOneCost());
    }

    /**
     * Checks run in order: an idle player exits; a dead or no longer authorized player clears
     * everything; selecting any technique other than slot 10 cancels the ring or ascent; an empty
     * token clears a broken state. Only then does the phase's own tick run.
     */
    public static void tickPlayer(ServerLevel level, ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        int phase = tag.m_128451_(NBT_PHASE);
        if (phase == 0) {
            return;
        }
        if (!player.m_6084_() || !AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(player)) {
            clear(player);
            return;
        }
        // selectedSlot returns -1 when the capability is absent, which also cancels the
        // preparation.
        if ((phase == PHASE_RING || phase == PHASE_ASCENT) && selectedSlot(player) != 10) {
            clear(player);
            message(player, "§7✦ Blue preparation cancelled.");
            return;
        }
        String token = tag.m_128461_(NBT_TOKEN);
        if (token.isEmpty()) {
            clear(player);
            return;
        }
        if (phase == PHASE_RING) {
            tickRing(level, player, token);
        } else if (phase == PHASE_ASCENT) {
            tickAscent(level, player, token);
        } else if (phase == PHASE_GIANT) {
            // In the giant phase the player side only times out: age counts from the tick the
            // giant spawned, and with the default lifetime of 120 the state clears once 120 ticks
            // have passed.
            long age = Math.max(0L, level.m_46467_() - tag.m_128454_(NBT_STARTED_AT));
            if (age >= Math.max(1, tag.m_128451_(NBT_GIANT_LIFETIME))) {
                clear(player);
            }
        }
    }

    /**
     * Giant Blue tick: discards itself when its owner is missing, dead, or no longer in the giant
     * phase with the same token; at the end of its lifetime it also clears the owner's state if
     * that still matches. Otherwise it stays in place and pulls or destroys every non-protected
     * entity within its radius.
     */
    public static void tickGiantBlue(LivingEntity blue) {
        if (!(blue.m_9236_() instanceof ServerLevel level) || !blue.getPersistentData().m_128471_(NBT_GIANT_BLUE)) {
            return;
        }
        CompoundTag entityData = blue.getPersistentData();
        // The owner is looked up only in this Blue's level, so an owner in another dimension reads
        // as missing.
        ServerPlayer owner = owner(level, entityData.m_128461_("OWNER_UUID"));
        String token = entityData.m_128461_(NBT_ENTITY_TOKEN);
        if (owner == null || !owner.m_6084_() || !matchesActiveSequence(owner, token)) {
            blue.m_146870_();
            return;
        }
        // Uses the Blue's own start tick, stamped in spawnGiantBlue on the same tick as the
        // player's start tick.
        long age = Math.max(0L, level.m_46467_() - entityData.m_128454_("jjku_admin_gojo_blue_started_at"));
        int lifetime = Math.max(1, entityData.m_128451_("jjku_admin_gojo_duration"));
        if (age >= lifetime) {
            blue.m_146870_();
            clearPlayerStateIfMatching(owner, token);
            return;
        }
        // Zero velocity and no gravity each tick keep the giant fixed at the merge point while it
        // pulls.
        blue.m_20256_(Vec3.f_82478_);
        blue.m_20242_(true);
        blue.f_19864_ = true;
        Vec3 center = blue.m_20182_();
        double radius = Math.max(0.1, entityData.m_128459_("jjku_admin_gojo_radius"));
        double crushRadius = Math.max(0.1, entityData.m_128459_("jjku_admin_gojo_crush_radius"));
        // The box query is followed by an exact sphere test below, which drops targets in the box
        // corners beyond the radius.
        AABB range = new AABB(center, center).m_82400_(radius);
        List<Entity> targets = level.m_6443_(Entity.class, range,
                entity -> entity != blue && entity.m_6084_() && !entity.m_5833_()
                        && !entity.getPersistentData().m_128471_("adminBlue"));
        for (Entity target : targets) {
            if (AdminGojoCanonicalAbilitiesProcedure.isProtectedBlueTarget(owner, target)) {
                continue;
            }
            // Distances are measured to the target's mid-height rather than its feet.
            Vec3 targetPoint = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            Vec3 toCore = center.m_82546_(targetPoint);
            double distance = toCore.m_82553_();
            if (distance > radius) {
                continue;
            }
            // Inside the crush radius the target is killed if living and discarded otherwise,
            // instead of being pulled; with unset keys and charge 0.5 that radius is 1.0 + 1.5 ×
            // 0.5 = 1.75 blocks.
            if (distance <= crushRadius) {
                if (target instanceof LivingEntity living) {
                    living.f_19802_ = 0;
                    AoeTargetFilter.executeKill(living);
                } else {
                    target.m_146870_();
                }
                continue;
            }
            // Keeps pullTarget from dividing toCore by a zero distance.
            if (distance < 0.00001) {
                continue;
            }
            pullTarget(entityData, target, toCore, distance, radius, age, lifetime);
        }
        // Particles only on even ages, halving the particle packets sent.
        if (age % 2L == 0L) {
            level.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_, center.f_82481_,
                    8, 1.2, 1.2, 1.2, 0.04);
        }
    }

    /**
     * Ring Blue tick: discards itself unless its owner is online in this level and still in the
     * ring or ascent phase with the same token. Its position comes from tickRing and tickAscent;
     * here it only has its velocity and gravity cancelled, and suction runs only while the owner
     * is in the ring phase.
     */
    public static void tickRingBlue(LivingEntity blue) {
        if (!(blue.m_9236_() instanceof ServerLevel level) || !blue.getPersistentData().m_128471_(NBT_RING_BLUE)) {
            return;
        }
        CompoundTag data = blue.getPersistentData();
        ServerPlayer owner = owner(level, data.m_128461_("OWNER_UUID"));
        String token = data.m_128461_(NBT_ENTITY_TOKEN);
        if (owner == null || !matchesPreparingSequence(owner, token)) {
            blue.m_146870_();
            return;
        }

        blue.m_20256_(Vec3.f_82478_);
        blue.m_20242_(true);
        blue.f_19864_ = true;
        if (owner.getPersistentData().m_128451_(NBT_PHASE) != PHASE_RING) {
            return;
        }

        Vec3 center = blue.m_20182_();
        double radius = Math.max(0.1, data.m_128459_("jjku_admin_gojo_radius"));
        long age = Math.max(0L, level.m_46467_() - data.m_128454_("jjku_admin_gojo_blue_started_at"));
        AABB range = new AABB(center, center).m_82400_(radius);
        // Unlike the giant, the ring only pulls living entities, and excludes the Blue itself
        // through the query.
        List<Entity> targets = level.m_6249_(blue, range,
                entity -> entity instanceof LivingEntity && entity.m_6084_() && !entity.m_5833_()
                        && !entity.getPersistentData().m_128471_("adminBlue"));
        // Suction ramps up over the first rampTicks ticks and then stays at full strength
        int rampTicks = valueInt("admin_gojo.blue.ring_suction_ramp_ticks", 20);
        // Capping age at rampTicks and passing rampTicks as the lifetime makes pullTarget's curve
        // reach 1 at the cap. Ring Blues store no lift ticks, so liftTicks is 0 there and the
        // factor goes from 0.12 at age 0 through 0.56 at age 10 to 1.0 from age 20 on, with the
        // default 20.
        long effectiveAge = Math.min(age, rampTicks);
        for (Entity target : targets) {
            if (AdminGojoCanonicalAbilitiesProcedure.isProtectedBlueTarget(owner, target)) {
                continue;
            }
            Vec3 targetPoint = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            Vec3 toCore = center.m_82546_(targetPoint);
            double distance = toCore.m_82553_();
            // Targets at the exact centre or outside the sphere are skipped; the first case would
            // divide by zero in pullTarget.
            if (distance < 0.00001 || distance > radius) {
                continue;
            }
            pullTarget(data, target, toCore, distance, radius, effectiveAge, rampTicks);
        }
    }

    public static boolean isRingBlue(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(NBT_RING_BLUE);
    }

    public static boolean isGiantBlue(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(NBT_GIANT_BLUE);
    }

    /**
     * Any nonzero phase counts as an active sequence.
     */
    public static boolean hasState(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128451_(NBT_PHASE) != 0;
    }

    /**
     * Full reset: discards the owner's ring and giant Blues, then removes every player-side key,
     * charge progress included. Any Blue not discarded here fails its token check on its next
     * tick, since that check needs a nonempty player token and a matching phase.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        discardOwnedEntities(player);
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(NBT_PHASE);
        tag.m_128473_(NBT_TOKEN);
        tag.m_128473_(NBT_STARTED_AT);
        tag.m_128473_(NBT_ASCENT_STARTED_AT);
        tag.m_128473_(NBT_EXPECTED_COUNT);
        tag.m_128473_(NBT_GIANT_LIFETIME);
        tag.m_128473_(NBT_CHARGE_PROGRESS);
    }

    /**
     * Spawns count Blues (default 6) evenly around the player, each tagged with the same fresh
     * token, its slot index and the charged suction values. Only after all of them are in the
     * level does it write the player's phase, token and start tick and spend CE; any failure
     * discards the Blues already placed and drops the stored charge, so a partial ring costs
     * nothing.
     */
    private static void createRing(ServerLevel level, ServerPlayer player, double chargeProgress) {
        // The cost is checked again here because CE or effects may have changed since the charge
        // began.
        double cost = effectiveStageOneCost();
        if (!canStartStage(player, cost)) {
            player.getPersistentData().m_128473_(NBT_CHARGE_PROGRESS);
            return;
        }
        int count = valueInt("admin_gojo.blue.ring_count", 6);
        String token = UUID.randomUUID().toString();
        List<Entity> created = new ArrayList<>();
        // With unset keys and charge 0.5: size 4 + 4 × 0.5 = 6, suction radius 2.5 + 2.5 × 0.5 =
        // 3.75, strength 0.006 + 0.014 × 0.5 = 0.013.
        double ringBlueSize = chargedValue(
                "admin_gojo.blue.ring_blue_size_min", 4.0,
                "admin_gojo.blue.ring_blue_size", 8.0, chargeProgress);
        double ringSuctionRadius = chargedValue(
                "admin_gojo.blue.ring_suction_radius_min", 2.5,
                "admin_gojo.blue.ring_suction_radius_max", 5.0, chargeProgress);
        double ringSuctionStrength = chargedValue(
                "admin_gojo.blue.ring_suction_strength_min", 0.006,
                "admin_gojo.blue.ring_suction_strength_max", 0.020, chargeProgress);
        for (int index = 0; index < count; index++) {
            // Time 0 gives each slot its base angle; with 6 slots, index 2 sits at 120°, and at
            // charge 0.5 the radius is 7, so its offset is about (-3.5, 0, 6.06) from the ring
            // centre.
            Vec3 pos = ringPosition(player, index, count, 0L);
            Entity blue = createBlue(level, player, pos,
                    ringBlueSize,
                    value("admin_gojo.blue.ring_blue_health", 5000.0));
            if (blue == null) {
                discardAll(created);
                player.getPersistentData().m_128473_(NBT_CHARGE_PROGRESS);
                message(player, "§c✦ Blue ring failed to form.");
                return;
            }
            CompoundTag data = blue.getPersistentData();
            data.m_128379_(NBT_RING_BLUE, true);
            data.m_128359_(NBT_ENTITY_TOKEN, token);
            data.m_128405_(NBT_RING_INDEX, index);
            data.m_128347_(NBT_CHARGE_PROGRESS, chargeProgress);
            data.m_128356_("jjku_admin_gojo_blue_started_at", level.m_46467_());
            data.m_128347_("jjku_admin_gojo_radius", ringSuctionRadius);
            data.m_128347_("jjku_admin_gojo_pull_strength", ringSuctionStrength);
            data.m_128347_("jjku_admin_gojo_blue_max_speed",
                    value("admin_gojo.blue.ring_suction_max_speed", 0.90));
            data.m_128347_("jjku_admin_gojo_blue_velocity_retention",
                    value("admin_gojo.blue.ring_suction_velocity_retention", 0.70));
            // The Blue did not enter the level, so it is discarded along with the ones already
            // placed.
            if (!level.m_7967_(blue)) {
                blue.m_146870_();
                discardAll(created);
                player.getPersistentData().m_128473_(NBT_CHARGE_PROGRESS);
                message(player, "§c✦ Blue ring failed to form.");
                return;
            }
            // Only Blues that entered the level are collected, so the failure paths clean up
            // exactly those.
            created.add(blue);
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128405_(NBT_PHASE, PHASE_RING);
        tag.m_128359_(NBT_TOKEN, token);
        tag.m_128356_(NBT_STARTED_AT, level.m_46467_());
        tag.m_128405_(NBT_EXPECTED_COUNT, count);
        tag.m_128347_(NBT_CHARGE_PROGRESS, chargeProgress);
        // Stage one starts a short cooldown (default 10 ticks); canStartStage in beginAscent
        // refuses while it runs, so a second press that soon fails and leaves the ring in place.
        commitStage(player, cost, valueInt("admin_gojo.blue.stage1_cooldown_ticks", 10), BLUE_ID);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11898_, SoundSource.PLAYERS, 1.5f, 1.1f);
        message(player, "§9✦ Blue ring formed. Press again to merge.");
    }

    /**
     * Second stage: needs every ring Blue with the current token to still exist, and clears the
     * sequence otherwise. If the stage-two cost (default 180 times the max Blue multiplier) cannot
     * be paid, it returns and the ring stays for another try. Otherwise each Blue's position is
     * saved as its ascent start and the phase switches to ascent.
     */
    private static void beginAscent(ServerLevel level, ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        String token = tag.m_128461_(NBT_TOKEN);
        List<Entity> blues = ringBlues(level, player, token);
        // Floor of 1 so a missing count never matches an empty list.
        int expected = Math.max(1, tag.m_128451_(NBT_EXPECTED_COUNT));
        if (token.isEmpty() || blues.size() != expected) {
            clear(player);
            message(player, "§c✦ Blue ring was incomplete and collapsed.");
            return;
        }
        double cost = stageCost("admin_gojo.blue.stage2_ce_cost", 180.0, MAX_BLUE_ID);
        if (!canStartStage(player, cost)) {
            return;
        }
        for (Entity blue : blues) {
            CompoundTag data = blue.getPersistentData();
            data.m_128347_(NBT_ASCENT_X, blue.m_20185_());
            data.m_128347_(NBT_ASCENT_Y, blue.m_20186_());
            data.m_128347_(NBT_ASCENT_Z, blue.m_20189_());
        }
        tag.m_128405_(NBT_PHASE, PHASE_ASCENT);
        // The ascent has its own start tick; the ring's start tick is left untouched.
        tag.m_128356_(NBT_ASCENT_STARTED_AT, level.m_46467_());
        commitStage(player, cost, valueInt("admin_gojo.blue.stage2_cooldown_ticks", 300), MAX_BLUE_ID);
        message(player, "§1✦ Blue convergence.");
    }

    /**
     * Collapses the ring if any Blue is missing or extra; otherwise moves each Blue to its orbit
     * slot for the ring's current age.
     */
    private static void tickRing(ServerLevel level, ServerPlayer player, String token) {
        CompoundTag tag = player.getPersistentData();
        List<Entity> blues = ringBlues(level, player, token);
        int expected = Math.max(1, tag.m_128451_(NBT_EXPECTED_COUNT));
        if (blues.size() != expected) {
            clear(player);
            message(player, "§c✦ Blue ring collapsed.");
            return;
        }
        long age = Math.max(0L, level.m_46467_() - tag.m_128454_(NBT_STARTED_AT));
        for (Entity blue : blues) {
            int index = blue.getPersistentData().m_128451_(NBT_RING_INDEX);
            // The slot comes from the Blue's stored index, so each Blue keeps its place whatever
            // order ringBlues returns them in.
            Vec3 target = ringPosition(player, index, expected, age);
            double angle = Math.toRadians(value("admin_gojo.blue.ring_rotation_degrees_per_tick", 7.0));
            // Same angle ringPosition uses, so each Blue's yaw follows its place on the circle; at
            // the default 7° per tick a full turn takes about 51 ticks.
            double phaseAngle = 2.0 * Math.PI * index / expected + age * angle;
            holdBlueAt(blue, target, (float) Math.toDegrees(phaseAngle));
        }
    }

    private static void tickAscent(ServerLevel level, ServerPlayer player, String token) {
        CompoundTag tag = player.getPersistentData();
        List<Entity> blues = ringBlues(level, player, token);
        int expected = Math.max(1, tag.m_128451_(NBT_EXPECTED_COUNT));
        if (blues.size() != expected) {
            clear(player);
            message(player, "§c✦ Blue convergence collapsed.");
            return;
        }
        long age = Math.max(0L, level.m_46467_() - tag.m_128454_(NBT_ASCENT_STARTED_AT));
        int duration = valueInt("admin_gojo.blue.ascent_ticks", 16);
        // Smoothstep easing: with the default 16 ticks, age 4 gives linear 0.25 and progress 0.25²
        // × 2.5 = 0.15625, age 8 gives 0.5, and age 16 or more gives 1.
        double linear = clamp01((double) age / duration);
        double progress = linear * linear * (3.0 - 2.0 * linear);
        // The merge point is recomputed from the player's eye position each tick, so the Blues
        // follow a moving player; default height is 8 blocks above it.
        Vec3 merge = player.m_146892_().m_82520_(0.0, value("admin_gojo.blue.ascent_height", 8.0), 0.0);
        for (Entity blue : blues) {
            CompoundTag data = blue.getPersistentData();
            Vec3 start = new Vec3(data.m_128459_(NBT_ASCENT_X), data.m_128459_(NBT_ASCENT_Y), data.m_128459_(NBT_ASCENT_Z));
            // Interpolates from each Blue's saved start toward the merge point by the eased
            // progress.
            Vec3 point = start.m_165921_(merge, progress);
            // Adds 24° of yaw each tick so the Blues spin as they rise.
            holdBlueAt(blue, point, blue.m_146908_() + 24.0f);
            level.m_8767_(ParticleTypes.f_123745_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.15, 0.15, 0.15, 0.01);
        }
        // The giant forms only once the full duration has elapsed.
        if (age < duration) {
            return;
        }
        // Charge is read before the ring is discarded because the ring Blues also carry it; the
        // highest stored value wins.
        double chargeProgress = storedChargeProgress(tag, blues);
        // The ring goes first; if the giant then fails to spawn, spawnGiantBlue clears the player
        // state.
        discardAll(blues);
        spawnGiantBlue(level, player, token, merge, chargeProgress);
    }

    /**
     * Builds the giant at the merge point with charge-scaled size, suction radius and crush
     * radius; with unset keys and charge 0.5 its size is (8 + 12 × 0.5) × 10 = 140, its suction
     * radius 32 + 64 × 0.5 = 64 and its crush radius 1.75. It keeps the ring's token, and the
     * lifetime is stored both on the entity and on the player so either side can end the sequence.
     */
    private static void spawnGiantBlue(ServerLevel level, ServerPlayer player, String token,
                                       Vec3 pos, double chargeProgress) {
        double ringBlueSize = chargedValue(
                "admin_gojo.blue.ring_blue_size_min", 8.0,
                "admin_gojo.blue.ring_blue_size", 20.0, chargeProgress);
        double giantSize = ringBlueSize
                * value("admin_gojo.blue.giant_size_multiplier", 10.0);
        double suctionRadius = chargedValue(
                "admin_gojo.blue.suction_radius_min", 32.0,
                "admin_gojo.blue.suction_radius", 96.0, chargeProgress);
        double crushRadius = chargedValue(
                "admin_gojo.blue.core_radius_min", 1.0,
                "admin_gojo.blue.core_radius", 2.5, chargeProgress);
        Entity blue = createBlue(level, player, pos,
                giantSize,
                value("admin_gojo.blue.giant_health", 12000.0));
        if (blue == null) {
            clear(player);
            message(player, "§c✦ Giant Blue failed to form.");
            return;
        }
        CompoundTag data = blue.getPersistentData();
        data.m_128379_(NBT_GIANT_BLUE, true);
        data.m_128359_(NBT_ENTITY_TOKEN, token);
        data.m_128347_(NBT_CHARGE_PROGRESS, chargeProgress);
        data.m_128356_("jjku_admin_gojo_blue_started_at", level.m_46467_());
        data.m_128347_("jjku_admin_gojo_radius", suctionRadius);
        data.m_128347_("jjku_admin_gojo_crush_radius", crushRadius);
        data.m_128347_("jjku_admin_gojo_pull_strength",
                value("admin_gojo.blue.suction_strength", 0.34));
        data.m_128347_("jjku_admin_gojo_blue_lift_impulse",
                value("admin_gojo.blue.suction_lift_impulse", 0.12));
        data.m_128405_("jjku_admin_gojo_blue_lift_ticks",
                valueInt("admin_gojo.blue.suction_lift_ticks", 10));
        data.m_128347_("jjku_admin_gojo_blue_max_speed",
                value("admin_gojo.blue.suction_max_speed", 4.5));
        data.m_128347_("jjku_admin_gojo_blue_velocity_retention",
                value("admin_gojo.blue.suction_velocity_retention", 0.94));
        int lifetime = valueInt("admin_gojo.blue.lifetime_ticks", 120);
        data.m_128405_("jjku_admin_gojo_duration", lifetime);
        if (!level.m_7967_(blue)) {
            blue.m_146870_();
            clear(player);
            message(player, "§c✦ Giant Blue failed to form.");
            return;
        }
        // The phase moves to giant only after the entity is in the level, so the giant's first
        // token check passes.
        player.getPersistentData().m_128405_(NBT_PHASE, PHASE_GIANT);
        player.getPersistentData().m_128356_(NBT_STARTED_AT, level.m_46467_());
        player.getPersistentData().m_128405_(NBT_GIANT_LIFETIME, lifetime);
        level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                3, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123745_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                40, 2.0, 2.0, 2.0, 0.10);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0f, 0.6f);
        message(player, "§1✦ Giant Blue: Total Collapse");
    }

    /**
     * Creates a Blue of the mod's entity type, sets its exact position and the player's yaw, tags
     * it as an admin Blue owned by the player, and for living Blues applies health and size
     * floored at 1 and 0.1. It does not add the entity to the level; callers do that and discard
     * it on failure.
     */
    private static Entity createBlue(ServerLevel level, ServerPlayer player, Vec3 pos, double visualSize, double health) {
        Entity blue = JujutsucraftModEntities.BLUE.get().m_262451_(level, null, null,
                BlockPos.m_274446_(pos), MobSpawnType.MOB_SUMMONED, false, false);
        if (blue == null) {
            return null;
        }
        blue.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_146908_(), 0.0f);
        SetRangedAmmoProcedure.execute(player, blue);
        CompoundTag data = blue.getPersistentData();
        // The adminBlue flag is what every suction query checks to skip Blues.
        data.m_128379_("adminBlue", true);
        data.m_128379_("jjku_admin_gojo_canonical_blue", true);
        data.m_128379_("Player", true);
        data.m_128347_("blue", 1.0);
        data.m_128347_("skill", 206.0);
        // Owner stored as a UUID string; owner() and the ownership scans compare against it.
        data.m_128359_("OWNER_UUID", player.m_20149_());
        data.m_128347_("x_power", 0.0);
        data.m_128347_("y_power", 0.0);
        data.m_128347_("z_power", 0.0);
        blue.m_20256_(Vec3.f_82478_);
        blue.m_20242_(true);
        blue.f_19794_ = true;
        blue.m_20331_(true);
        if (blue instanceof LivingEntity livingBlue) {
            AttributeInstance maxHealth = livingBlue.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) {
                maxHealth.m_22100_(Math.max(1.0, health));
            }
            livingBlue.m_21153_((float) Math.max(1.0, health));
            AttributeInstance size = livingBlue.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (size != null) {
                size.m_22100_(Math.max(0.1, visualSize));
            }
            livingBlue.m_6210_();
        }
        return blue;
    }

    /**
     * Adds a pull toward the core to the target's current motion and applies the result. Pull =
     * stored strength × acceleration factor × distance boost: the factor holds at 0.12 during the
     * lift window and then rises by smoothstep to 1.0 at lifetime, and the boost goes from 1.0 at
     * the core to 0.4 at the edge of the radius.
     */
    private static void pullTarget(CompoundTag data, Entity target, Vec3 toCore, double distance,
                                   double radius, long age, int lifetime) {
        int liftTicks = Math.max(0, data.m_128451_("jjku_admin_gojo_blue_lift_ticks"));
        // Giant defaults, 10 lift ticks and lifetime 120: at age 65, linear = 55 / 110 = 0.5,
        // smoothstep 0.5, factor 0.12 + 0.88 × 0.5 = 0.56.
        double linear = clamp01((double) (age - liftTicks) / Math.max(1, lifetime - liftTicks));
        double acceleration = linear * linear * (3.0 - 2.0 * linear);
        double accelerationFactor = age < liftTicks ? 0.12 : 0.12 + 0.88 * acceleration;
        // At distance 48 in a radius of 96 the boost is 0.4 + 0.6 × 0.5 = 0.7, so with strength
        // 0.34 the pull is 0.34 × 0.56 × 0.7 ≈ 0.133 per tick.
        double distanceBoost = 0.40 + 0.60 * (1.0 - distance / radius);
        double pullAmount = data.m_128459_("jjku_admin_gojo_pull_strength")
                * accelerationFactor * distanceBoost;
        // Upward kick that fades over the lift window: with impulse 0.12 and 10 lift ticks, age 5
        // adds 0.12 × 0.5 = 0.06.
        double lift = liftTicks <= 0 || age >= liftTicks ? 0.0
                : data.m_128459_("jjku_admin_gojo_blue_lift_impulse")
                        * (1.0 - (double) age / liftTicks);
        double retention = clamp01(data.m_128459_("jjku_admin_gojo_blue_velocity_retention"));
        // Keeps a fraction of the existing motion (0.94 for the giant, 0.70 for the ring by
        // default); toCore scaled by pull / distance is a vector of length pull pointing at the
        // core.
        Vec3 velocity = target.m_20184_().m_82490_(retention)
                .m_82549_(toCore.m_82490_(pullAmount / distance))
                .m_82520_(0.0, lift, 0.0);
        double maxSpeed = Math.max(0.1, data.m_128459_("jjku_admin_gojo_blue_max_speed"));
        double speed = velocity.m_82553_();
        // Scales down to maxSpeed while keeping the direction, for example a speed of 9 with a cap
        // of 4.5 is halved.
        if (speed > maxSpeed) {
            velocity = velocity.m_82490_(maxSpeed / speed);
        }
        EntityVectorProcedure.execute(target, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        target.f_19864_ = true;
    }

    /**
     * Ring radius scales with the player's stored charge (5 to 9 blocks by default), and each
     * slot's angle is its base share of the circle plus time × rotation step.
     */
    private static Vec3 ringPosition(ServerPlayer player, int index, int count, long time) {
        double progress = clamp01(player.getPersistentData().m_128459_(NBT_CHARGE_PROGRESS));
        double radius = chargedValue("admin_gojo.blue.ring_radius_min", 5.0,
                "admin_gojo.blue.ring_radius", 9.0, progress);
        double step = Math.toRadians(value("admin_gojo.blue.ring_rotation_degrees_per_tick", 7.0));
        double theta = 2.0 * Math.PI * index / count + time * step;
        Vec3 center = player.m_20182_().m_82520_(0.0,
                value("admin_gojo.blue.ring_height", 1.2), 0.0);
        return center.m_82520_(radius * Math.cos(theta), 0.0, radius * Math.sin(theta));
    }

    /**
     * Health is refilled on every hold, so damage cannot remove a ring Blue, which would make the
     * count checks in tickRing and tickAscent collapse the sequence.
     */
    private static void holdBlueAt(Entity blue, Vec3 pos, float yaw) {
        blue.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0f);
        blue.m_5618_(yaw);
        blue.m_5616_(yaw);
        blue.m_20256_(Vec3.f_82478_);
        blue.m_20242_(true);
        blue.f_19794_ = true;
        blue.f_19864_ = true;
        if (blue instanceof LivingEntity livingBlue) {
            livingBlue.m_21153_(livingBlue.m_21233_());
        }
    }

    /**
     * Scans every entity in this level and keeps live ring Blues that have this owner and this
     * token; an empty or null token yields an empty list, which fails the count checks.
     */
    private static List<Entity> ringBlues(ServerLevel level, ServerPlayer player, String token) {
        List<Entity> result = new ArrayList<>();
        if (token == null || token.isEmpty()) {
            return result;
        }
        String owner = player.m_20149_();
        for (Entity entity : level.m_8583_()) {
            CompoundTag data = entity.getPersistentData();
            if (entity.m_6084_() && data.m_128471_(NBT_RING_BLUE)
                    && owner.equals(data.m_128461_("OWNER_UUID"))
                    && token.equals(data.m_128461_(NBT_ENTITY_TOKEN))) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Returns without discarding for a player not on the allowlist; those Blues then discard
     * themselves on their own ticks once the phase and token are gone.
     */
    private static void discardOwnedEntities(ServerPlayer player) {
        if (!AdminGojoPermissions.isAllowlisted(player.m_20148_())) {
            return;
        }
        String owner = player.m_20149_();
        List<Entity> owned = new ArrayList<>();
        // Scans every server level and ignores the token, so all of this owner's ring and giant
        // Blues are removed wherever they are.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                CompoundTag data = entity.getPersistentData();
                if ((data.m_128471_(NBT_RING_BLUE) || data.m_128471_(NBT_GIANT_BLUE))
                        && owner.equals(data.m_128461_("OWNER_UUID"))) {
                    owned.add(entity);
                }
            }
        }
        discardAll(owned);
    }

    private static void discardAll(List<Entity> entities) {
        for (Entity entity : entities) {
            if (entity != null && entity.m_6084_()) {
                entity.m_146870_();
            }
        }
    }

    /**
     * True only in the giant phase with a nonempty, equal token.
     */
    private static boolean matchesActiveSequence(ServerPlayer player, String token) {
        CompoundTag data = player.getPersistentData();
        return data.m_128451_(NBT_PHASE) == PHASE_GIANT && !token.isEmpty()
                && token.equals(data.m_128461_(NBT_TOKEN));
    }

    /**
     * True only in the ring or ascent phase with a nonempty, equal token.
     */
    private static boolean matchesPreparingSequence(ServerPlayer player, String token) {
        CompoundTag data = player.getPersistentData();
        int phase = data.m_128451_(NBT_PHASE);
        return (phase == PHASE_RING || phase == PHASE_ASCENT) && !token.isEmpty()
                && token.equals(data.m_128461_(NBT_TOKEN));
    }

    /**
     * Removes the same keys as clear without discarding entities; the calling giant has already
     * discarded itself, and the token check keeps an expiring giant from wiping a newer sequence.
     */
    private static void clearPlayerStateIfMatching(ServerPlayer player, String token) {
        if (!matchesActiveSequence(player, token)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128473_(NBT_PHASE);
        data.m_128473_(NBT_TOKEN);
        data.m_128473_(NBT_STARTED_AT);
        data.m_128473_(NBT_ASCENT_STARTED_AT);
        data.m_128473_(NBT_EXPECTED_COUNT);
        data.m_128473_(NBT_GIANT_LIFETIME);
        data.m_128473_(NBT_CHARGE_PROGRESS);
    }

    /**
     * A malformed UUID string yields null instead of throwing, and callers then discard the Blue.
     */
    private static ServerPlayer owner(ServerLevel level, String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        try {
            return level.m_46003_(UUID.fromString(uuid)) instanceof ServerPlayer player ? player : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Checks in order cooldown, Domain Amplification and CE, and tells the player the first reason
     * that fails.
     */
    private static boolean canStartStage(ServerPlayer player, double cost) {
        if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            message(player, "§c✦ Ability is on cooldown.");
            return false;
        }
        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            message(player, "§c✦ Domain Amplification blocks cursed techniques.");
            return false;
        }
        // The small tolerance lets CE that falls short of the cost only by rounding pass, for
        // example 19.9999995 against 20.
        if (currentCe(player) + 0.000001 < cost) {
            message(player, "§c✦ Not enough Cursed Energy.");
            return false;
        }
        return true;
    }

    /**
     * Spends the CE, then applies the cooldown effect that canStartStage checks, with its length
     * rebalanced per ability and at least one tick.
     */
    private static void commitStage(ServerPlayer player, double cost, int cooldown, String abilityId) {
        JJKURCEMath.safeSpendJJC(player, cost);
        int effective = ExtensionBalance.cooldownTicks(abilityId, cooldown);
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                Math.max(1, effective), 0, false, false));
    }

    /**
     * Configured cost times the ability's multiplier, for example 180 × 0.5 = 90; a negative
     * product becomes 0.
     */
    private static double stageCost(String key, double fallback, String abilityId) {
        double configured = value(key, fallback);
        double multiplier = GameChangeManager.getCECostMult(abilityId);
        return Math.max(0.0, configured * multiplier);
    }

    /**
     * Reads 0 when the capability is absent, so any positive cost then fails.
     */
    private static double currentCe(ServerPlayer player) {
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(capability -> capability.PlayerCursePower)
                .orElse(0.0);
    }

    /**
     * Rounds the stored technique selection to an int, and returns -1 when the capability is
     * absent.
     */
    private static int selectedSlot(ServerPlayer player) {
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(capability -> (int) Math.round(capability.PlayerSelectCurseTechnique))
                .orElse(-1);
    }

    private static double value(String key, double fallback) {
        return GameChangeManager.getValue(key, fallback);
    }

    /**
     * Floored at 1 so counts, durations and lifetimes used as divisors never reach zero.
     */
    private static int valueInt(String key, int fallback) {
        return Math.max(1, GameChangeManager.getValueInt(key, fallback));
    }

    /**
     * Takes the highest charge among the player and all ring Blues, writes it back to the player
     * and returns it.
     */
    private static double storedChargeProgress(CompoundTag playerData, List<Entity> ringBlues) {
        double progress = clamp01(playerData.m_128459_(NBT_CHARGE_PROGRESS));
        for (Entity blue : ringBlues) {
            progress = Math.max(progress, clamp01(
                    blue.getPersistentData().m_128459_(NBT_CHARGE_PROGRESS)));
        }
        playerData.m_128347_(NBT_CHARGE_PROGRESS, progress);
        return progress;
    }

    /**
     * Orders the two configured values before interpolating, so swapped min and max keys still
     * work; for example 5 and 9 at charge 0.5 give 7, and so do 9 and 5.
     */
    private static double chargedValue(String minimumKey, double minimumDefault,
                                       String maximumKey, double maximumDefault,
                                       double chargeProgress) {
        double first = value(minimumKey, minimumDefault);
        double second = value(maximumKey, maximumDefault);
        double minimum = Math.min(first, second);
        double maximum = Math.max(first, second);
        return minimum + (maximum - minimum) * clamp01(chargeProgress);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static void message(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_(text), true);
    }
}
