/*
 * Runs an admin-only Gojo kit on the server. It provides toggled Infinity, which freezes incoming
 * projectiles at a sphere around the eyes, and a stationary Blue attractor. It also provides
 * hold-to-charge Blue, Red and Purple casts, and toggles for the base mod's Domain Amplification
 * and reverse cursed technique. Per-player state lives in the player's persistent NBT under the
 * keys declared here, and spawned cores carry their own tuning in their own NBT. tick advances, in
 * a fixed order, the two-stage procedures, the three charges, Infinity upkeep and the Six Eyes
 * scan. Tunable numbers come from GameChangeManager with built-in fallbacks, and CE is spent only
 * after a cast passes its gates and, for spawned cores, after the entity joins the level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AdminGojoEffectMessage;
import com.fensafen.jujutsucraftaddon.util.AdminGojoSpatialVisuals;
import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.JJKURDamageHelper;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AntiInfinityProcedure;
import net.mcreator.jujutsucraft.procedures.EntityVectorProcedure;
import net.mcreator.jujutsucraft.procedures.KeyDomainAmplificationOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members and cannot be instantiated; every piece of state it manages lives in
 * entity persistent NBT rather than in fields.
 */
public final class AdminGojoCanonicalAbilitiesProcedure {
    /**
     * Player keys for Infinity: the active flag, the game tick before which another toggle is
     * ignored, and the game tick of the next CE drain.
     */
    public static final String NBT_INFINITY_ACTIVE = "jjku_admin_gojo_infinity";
    public static final String NBT_INFINITY_TOGGLE_AFTER = "jjku_admin_gojo_infinity_toggle_after";
    public static final String NBT_INFINITY_DRAIN_AFTER = "jjku_admin_gojo_infinity_drain_after";
    /**
     * Written on a frozen projectile: the stopped flag, the game tick when it should be discarded,
     * and the string UUID of the player whose Infinity stopped it, which
     * discardOwnedStoppedProjectiles matches against.
     */
    public static final String NBT_INFINITY_STOPPED = "jjku_admin_gojo_infinity_stopped";
    public static final String NBT_INFINITY_STOP_EXPIRE_AT = "jjku_admin_gojo_infinity_stop_expire_at";
    public static final String NBT_INFINITY_STOP_OWNER = "jjku_admin_gojo_infinity_stop_owner";
    /**
     * Markers that the native effects were switched on through this class, so clearCanonicalState
     * and clearExpiredNativeToggleMarkers undo only effects this code started.
     */
    public static final String NBT_DOMAIN_AMPLIFICATION_TOGGLED = "jjku_admin_gojo_da_toggled";
    public static final String NBT_RCT_TOGGLED = "jjku_admin_gojo_rct_toggled";
    /**
     * Per-core tuning copied onto spawned Blue and Red entities at cast time, so tickBlueCore
     * reads the values from the core itself rather than from config.
     */
    public static final String NBT_CANONICAL_BLUE = "jjku_admin_gojo_canonical_blue";
    public static final String NBT_CANONICAL_RED = "jjku_admin_gojo_canonical_red";
    public static final String NBT_BASE_DAMAGE = "jjku_admin_gojo_base_damage";
    public static final String NBT_RADIUS = "jjku_admin_gojo_radius";
    public static final String NBT_CRUSH_RADIUS = "jjku_admin_gojo_crush_radius";
    public static final String NBT_PULL_STRENGTH = "jjku_admin_gojo_pull_strength";
    public static final String NBT_KNOCKBACK = "jjku_admin_gojo_knockback";
    public static final String NBT_DURATION = "jjku_admin_gojo_duration";

    /**
     * Blue core keys for the attractor field; NBT_BLUE_MAXIMUM is read by spawnBlueSpiral to pick
     * the larger visual, and spawnBlue does not set it, so a plain cast keeps the smaller spiral.
     */
    public static final String NBT_BLUE_MAXIMUM = "jjku_admin_gojo_blue_maximum";
    public static final String NBT_BLUE_STARTED_AT = "jjku_admin_gojo_blue_started_at";
    public static final String NBT_BLUE_LIFT_IMPULSE = "jjku_admin_gojo_blue_lift_impulse";
    public static final String NBT_BLUE_LIFT_TICKS = "jjku_admin_gojo_blue_lift_ticks";
    public static final String NBT_BLUE_MAX_SPEED = "jjku_admin_gojo_blue_max_speed";
    public static final String NBT_BLUE_VELOCITY_RETENTION = "jjku_admin_gojo_blue_velocity_retention";
    public static final String NBT_BLUE_DAMAGE_INTERVAL = "jjku_admin_gojo_blue_damage_interval";
    public static final String NBT_BLUE_ORBIT_TICKS = "jjku_admin_gojo_blue_orbit_ticks";
    public static final String NBT_BLUE_ORBIT_STRENGTH = "jjku_admin_gojo_blue_orbit_strength";
    /**
     * Charge state kept on the player for the three hold-to-charge casts: a charging flag, the
     * start tick, and a ready flag that makes the fully-charged message and burst fire once;
     * progress is stored under the literal keys used in the tick methods.
     */
    private static final String NBT_BLUE_CHARGING = "jjku_admin_gojo_blue_charging";
    private static final String NBT_BLUE_CHARGE_STARTED_AT = "jjku_admin_gojo_blue_charge_started_at";
    private static final String NBT_BLUE_CHARGE_READY = "jjku_admin_gojo_blue_charge_ready";
    private static final String NBT_RED_CHARGING = "jjku_admin_gojo_red_charging";
    private static final String NBT_RED_CHARGE_STARTED_AT = "jjku_admin_gojo_red_charge_started_at";
    private static final String NBT_RED_CHARGE_PROGRESS = "jjku_admin_gojo_red_charge_progress";
    private static final String NBT_RED_CHARGE_READY = "jjku_admin_gojo_red_charge_ready";
    private static final String NBT_PURPLE_CHARGING = "jjku_admin_gojo_purple_charging";
    private static final String NBT_PURPLE_CHARGE_STARTED_AT = "jjku_admin_gojo_purple_charge_started_at";
    private static final String NBT_PURPLE_CHARGE_READY = "jjku_admin_gojo_purple_charge_ready";

    /**
     * Ability ids passed to GameChangeManager and ExtensionBalance for cost, charge-time and
     * cooldown multipliers, and written as the carrier ability on spawned cores.
     */
    private static final String BLUE_ID = "gojo_blue";
    private static final String MAX_BLUE_ID = "gojo_blue_max";
    private static final String MAX_RED_ID = "gojo_red_max";
    private static final String PURPLE_ID = "gojo_hollow_purple";
    private static final String INFINITY_ID = "gojo_infinity";
    /**
     * Entity-type tag forge:ranged_ammo; an entity in it is treated by Infinity as an incoming
     * ranged attack even when it is not a Projectile subclass.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));

    private AdminGojoCanonicalAbilitiesProcedure() {}

    /**
     * Blue and maximum Blue read their own cost key with fallbacks 60 and 200; other ids take the
     * registry's base cost, and an unknown id costs nothing. The result is scaled by the
     * game-change multiplier and floored at zero, so 60 with a 1.5 multiplier gives 90, and a
     * negative configured cost gives 0.
     */
    public static double effectiveCeCost(String abilityId) {
        String bluePrefix = bluePrefix(abilityId);
        if (bluePrefix != null) {
            double defaultCost = "gojo_blue_max".equals(abilityId) ? 200.0 : 60.0;
            return Math.max(0.0, value(bluePrefix + ".ce_cost", defaultCost)
                    * GameChangeManager.getCECostMult(abilityId));
        }

        AbilityRegistry.Ability ability = AbilityRegistry.find(abilityId);
        if (ability == null) return 0.0;
        return Math.max(0.0, ability.vanillaCECost()
                * GameChangeManager.getCECostMult(abilityId));
    }

    /**
     * Per-interval Infinity upkeep; with the fallback of 0, tickInfinity skips spending
     * altogether.
     */
    public static double infinityDrainCost() {
        return Math.max(0.0, value("admin_gojo.infinity.ce_drain", 0.0)
                * GameChangeManager.getCECostMult(INFINITY_ID));
    }

    /**
     * One-off cost of switching Infinity on; 0 by fallback, so turning it on is free unless
     * configured.
     */
    public static double infinityActivationCost() {
        return Math.max(0.0, value("admin_gojo.infinity.activation_ce_cost", 0.0)
                * GameChangeManager.getCECostMult(INFINITY_ID));
    }

    /**
     * Interpolates between the minimum and full-charge cost by progress, then applies the
     * multiplier; with fallbacks, progress 0 costs 100, 0.5 costs 350 and 1.0 costs 600.
     */
    public static double effectiveMaximumRedCost(double chargeProgress) {
        return Math.max(0.0, chargedValue(
                "admin_gojo.red_max.ce_cost_min", 100.0,
                "admin_gojo.red_max.ce_cost", 600.0,
                chargeProgress) * GameChangeManager.getCECostMult(MAX_RED_ID));
    }

    /**
     * Turning off needs only the toggle lock to have passed. Turning on is blocked by Domain
     * Amplification and by CE below the activation cost, with 1e-6 of slack so rounding at an
     * exact balance does not refuse. The lock is written before either branch, so a refused
     * activation still starts the 10-tick default wait.
     */
    public static void toggleInfinity(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        long now = player.m_9236_().m_46467_();
        // A missing key reads as 0, so the first toggle is not held back by the lock.
        if (now < player.getPersistentData().m_128454_(NBT_INFINITY_TOGGLE_AFTER)) return;
        int lockTicks = valueInt("admin_gojo.infinity.toggle_lock_ticks", 10);
        player.getPersistentData().m_128356_(NBT_INFINITY_TOGGLE_AFTER, now + lockTicks);

        if (player.getPersistentData().m_128471_(NBT_INFINITY_ACTIVE)) {
            setInfinity(player, false, true);
            return;
        }

        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            message(player, "\u00A7c\u2726 Domain Amplification blocks cursed techniques.");
            return;
        }

        double activationCost = infinityActivationCost();
        if (activationCost > 0.0 && currentCe(player) + 1.0e-6 < activationCost) {
            message(player, "\u00A7c\u2726 Not enough Cursed Energy.");
            return;
        }

        if (activationCost > 0.0) JJKURCEMath.safeSpendJJC(player, activationCost);

        // The first drain is due one interval after activation, so the activation cost and the
        // first upkeep are not taken on the same tick.
        player.getPersistentData().m_128379_(NBT_INFINITY_ACTIVE, true);
        player.getPersistentData().m_128356_(NBT_INFINITY_DRAIN_AFTER,
                now + valueInt("admin_gojo.infinity.drain_interval_ticks", 10));
        message(player, "\u00A7b\u2726 Infinity: ON");
    }

    /**
     * Direct cast path: drops any pending Blue charge first, so a charge started earlier cannot
     * also release a ring on a later tick.
     */
    public static void executeBlue(LevelAccessor world, Entity entity) {
        if (entity instanceof ServerPlayer player) clearBlueCharge(player);
        spawnBlue(world, entity);
    }

    public static void beginBlueCharge(LevelAccessor world, Entity entity) {
        armBlueCharge(world, entity);
    }

    /**
     * Starts the charge that tickBlueCharge advances. A press while already charging is ignored,
     * so the start tick is not reset. Red, Purple and the Purple preparation are cleared first, so
     * starting Blue cancels them, and the two-stage Blue procedure decides whether a ring charge
     * may begin.
     */
    private static void armBlueCharge(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        if (!isAuthorizedAdminGojo(player)) return;
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(NBT_BLUE_CHARGING)) return;

        clearRedCharge(player);
        clearPurpleCharge(player);
        AdminGojoTwoStagePurpleProcedure.clearPreparation(player);

        if (!AdminGojoTwoStageBlueProcedure.canBeginRingCharge(player)) return;

        data.m_128379_(NBT_BLUE_CHARGING, true);
        data.m_128356_(NBT_BLUE_CHARGE_STARTED_AT, player.m_9236_().m_46467_());
        data.m_128347_("jjku_admin_gojo_blue_charge_progress", 0.0);
        data.m_128473_(NBT_BLUE_CHARGE_READY);
    }

    /**
     * Same pattern as the Blue charge, but the gate uses the cheapest Red cost at progress 0, so
     * 100 CE by default is enough to begin; the full cost is checked again at release against the
     * progress reached.
     */
    public static void beginMaximumRedCharge(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        if (!isAuthorizedAdminGojo(player)) return;
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(NBT_RED_CHARGING)) return;

        clearBlueCharge(player);
        clearPurpleCharge(player);
        AdminGojoTwoStageBlueProcedure.clear(player);
        AdminGojoTwoStagePurpleProcedure.clearPreparation(player);
        if (!canBeginChargedRed(player, effectiveMaximumRedCost(0.0))) return;

        data.m_128379_(NBT_RED_CHARGING, true);
        data.m_128356_(NBT_RED_CHARGE_STARTED_AT, player.m_9236_().m_46467_());
        data.m_128347_(NBT_RED_CHARGE_PROGRESS, 0.0);
        data.m_128473_(NBT_RED_CHARGE_READY);
    }

    /**
     * Purple clears both other charges and the two-stage Blue state, then lets canBeginRowCharge
     * decide whether charging may start.
     */
    public static void beginPurpleCharge(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        if (!isAuthorizedAdminGojo(player)) return;
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(NBT_PURPLE_CHARGING)) return;

        clearBlueCharge(player);
        clearRedCharge(player);
        AdminGojoTwoStageBlueProcedure.clear(player);
        if (!AdminGojoTwoStagePurpleProcedure.canBeginRowCharge(player)) return;

        data.m_128379_(NBT_PURPLE_CHARGING, true);
        data.m_128356_(NBT_PURPLE_CHARGE_STARTED_AT, player.m_9236_().m_46467_());
        data.m_128347_("jjku_admin_gojo_purple_charge_progress", 0.0);
        data.m_128473_(NBT_PURPLE_CHARGE_READY);
    }

    /**
     * Fires a charged Red. Size, radius, knockback and damage scale linearly with clamped progress
     * between their _min and full keys; at progress 0.5 with fallbacks that is size 36, radius 38,
     * knockback 13.5 and damage 350. The cost gate is checked again here, since CE or cooldowns
     * can change while charging.
     */
    private static void executeMaximumRed(LevelAccessor world, Entity entity,
            double chargeProgress) {
        if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) return;
        if (!isAuthorizedAdminGojo(player)) return;

        String prefix = "admin_gojo.red_max";
        double clampedCharge = clamp01(chargeProgress);
        double cost = effectiveMaximumRedCost(clampedCharge);
        if (!canBeginChargedRed(player, cost)) return;

        Vec3 look = normalizedLook(player);
        double speed = value(prefix + ".speed", 3.0);
        // At the fallback speed of 3, the power vector has length 3 along the look; it is written
        // as x/y/z_power on both the player and the Red.
        Vec3 power = look.m_82490_(speed);
        writePower(player, power);

        // Spawn point is two blocks ahead of the eye position along the normalized look.
        Vec3 spawn = player.m_146892_().m_82549_(look.m_82490_(2.0));
        // The entity is only built here; addFreshEntity below is what puts it into the level.
        Entity red = JujutsucraftModEntities.RED.get()
                .m_262451_(level, (CompoundTag) null, null, BlockPos.m_274446_(spawn),
                        MobSpawnType.MOB_SUMMONED, false, false);
        if (red == null) return;
        red.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, player.m_146908_(), player.m_146909_());
        configureRotation(red, player);
        SetRangedAmmoProcedure.execute(player, red);
        writePower(red, power);
        if (red instanceof RedEntity redEntity) {
            redEntity.m_20088_().m_135381_(RedEntity.DATA_flag_start, true);
        }

        double size = chargedValue(prefix + ".size_min", 8.0,
                prefix + ".size", 64.0, clampedCharge);
        double radius = chargedValue(prefix + ".radius_min", 12.0,
                prefix + ".radius", 64.0, clampedCharge);
        double knockback = chargedValue(prefix + ".knockback_min", 3.0,
                prefix + ".knockback", 24.0, clampedCharge);
        double damage = chargedValue(prefix + ".damage_min", 100.0,
                prefix + ".damage", 600.0, clampedCharge);
        int duration = valueInt(prefix + ".duration_ticks", 30);

        CompoundTag data = red.getPersistentData();
        data.m_128379_(NBT_CANONICAL_RED, true);
        data.m_128347_(NBT_BASE_DAMAGE, damage);
        data.m_128347_(NBT_RADIUS, radius);
        data.m_128347_(NBT_KNOCKBACK, knockback);
        data.m_128405_(NBT_DURATION, duration);
        // cnt6 is derived from the radius: radius 64 gives (12.8 - 1) * 10 = 118, radius 12 gives
        // 14, and any radius up to 5 gives 0.
        data.m_128347_("cnt6", (Math.max(1.0, radius / 5.0) - 1.0) * 10.0);
        data.m_128359_("jjkur_gc_carrier_ability", MAX_RED_ID);
        configureLivingProjectile(red, size, value(prefix + ".health", 12000.0));

        // Recomputes the entity's dimensions after the size attribute changed and before it joins
        // the level.
        red.m_6210_();
        boolean added = level.m_7967_(red);
        // A rejected spawn discards the entity and returns before CE and cooldown are committed,
        // so a failed cast is free.
        if (!added) {
            red.m_146870_();
            return;
        }

        // Payment and cooldown happen only once the core exists; the scheduled expiry is skipped
        // if the Red marker has been removed in the meantime.
        commitChargedRed(player, cost, clampedCharge);
        expireProjectile(red, duration, NBT_CANONICAL_RED);
        level.m_8767_(ParticleTypes.f_123813_, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                12, 0.8, 0.8, 0.8, 0.02);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 2.5F, 0.65F);
        message(player, "\u00A7c\u2726 Cursed Technique Reversal: Red");
    }

    /**
     * Delegates the toggle to the base mod's key procedure and infers the direction by comparing
     * the effect before and after, so this class reacts only to a real change, not to a press the
     * base mod refused.
     */
    public static void toggleDomainAmplification(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        boolean wasActive = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        KeyDomainAmplificationOnKeyPressedProcedure.execute(player);
        boolean isActive = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());

        if (!wasActive && isActive) {
            onAdminDomainAmplificationToggled(player, true);
        } else if (wasActive && !isActive) {
            onAdminDomainAmplificationToggled(player, false);
        }
    }

    /**
     * Switching Domain Amplification on also drops Infinity silently, matching tickInfinity and
     * the cast gates, which refuse to run the two together.
     */
    public static void onAdminDomainAmplificationToggled(ServerPlayer player, boolean active) {
        if (active) {
            player.getPersistentData().m_128379_(NBT_DOMAIN_AMPLIFICATION_TOGGLED, true);
            setInfinity(player, false, false);
        } else {
            player.getPersistentData().m_128473_(NBT_DOMAIN_AMPLIFICATION_TOGGLED);
        }
    }

    /**
     * If the effect is already present, the release procedure ends it whoever started it.
     * Otherwise the press procedure runs, and the marker is set only when the effect actually
     * appeared and PRESS_M reads true afterwards.
     */
    public static void toggleReverseCursedTechnique(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        if (player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
            KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(player);
            player.getPersistentData().m_128473_(NBT_RCT_TOGGLED);
            return;
        }
        KeyReverseCursedTechniqueOnKeyPressedProcedure.execute(player);
        if (player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
                && player.getPersistentData().m_128471_("PRESS_M")) {
            player.getPersistentData().m_128379_(NBT_RCT_TOGGLED, true);
        }
    }

    /**
     * Runs in a fixed order: the two-stage Blue and Purple procedures, the three charge timers
     * (which may release a cast), Infinity upkeep and projectile stopping, stale toggle markers,
     * then the Six Eyes scan.
     */
    public static void tick(ServerLevel level, ServerPlayer player) {
        AdminGojoTwoStageBlueProcedure.tickPlayer(level, player);
        AdminGojoTwoStagePurpleProcedure.tickPlayer(level, player);
        tickBlueCharge(level, player);
        tickRedCharge(level, player);
        tickPurpleCharge(level, player);
        tickInfinity(level, player);
        clearExpiredNativeToggleMarkers(player);
        tickSixEyes(level, player);
    }

    /**
     * Full reset. Infinity goes off without a message, which may also discard projectiles it
     * froze, and native effects are removed only if this class marked them. Then every timer,
     * marker and charge key is removed, including three Domain Amplification keys that nothing
     * else in this class writes.
     */
    public static void clearCanonicalState(ServerPlayer player) {
        setInfinity(player, false, false);
        if (player.getPersistentData().m_128471_(NBT_DOMAIN_AMPLIFICATION_TOGGLED)) {
            player.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        }
        if (player.getPersistentData().m_128471_(NBT_RCT_TOGGLED)) {
            KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(player);
        }
        player.getPersistentData().m_128473_(NBT_INFINITY_TOGGLE_AFTER);
        player.getPersistentData().m_128473_(NBT_INFINITY_DRAIN_AFTER);
        player.getPersistentData().m_128473_(NBT_DOMAIN_AMPLIFICATION_TOGGLED);
        player.getPersistentData().m_128473_(NBT_RCT_TOGGLED);
        AdminGojoTwoStageBlueProcedure.clear(player);
        AdminGojoTwoStagePurpleProcedure.clear(player);
        clearBlueCharge(player);
        clearRedCharge(player);
        clearPurpleCharge(player);
        player.getPersistentData().m_128473_("jjku_admin_gojo_domain_amplification");
        player.getPersistentData().m_128473_("jjku_admin_gojo_da_toggle_after");
        player.getPersistentData().m_128473_("jjku_admin_gojo_da_drain_after");
    }

    /**
     * True if any toggle, charge or two-stage state is live; frozen projectiles and spawned cores
     * are not considered.
     */
    public static boolean hasCanonicalState(ServerPlayer player) {
        return player.getPersistentData().m_128471_(NBT_INFINITY_ACTIVE)
                || player.getPersistentData().m_128471_(NBT_DOMAIN_AMPLIFICATION_TOGGLED)
                || player.getPersistentData().m_128471_(NBT_RCT_TOGGLED)
                || AdminGojoTwoStageBlueProcedure.hasState(player)
                || AdminGojoTwoStagePurpleProcedure.hasState(player)
                || player.getPersistentData().m_128471_(NBT_BLUE_CHARGING)
                || player.getPersistentData().m_128471_(NBT_RED_CHARGING)
                || player.getPersistentData().m_128471_(NBT_PURPLE_CHARGING);
    }

    /**
     * Requires both the permission check and an active technique value of 777, read from the
     * second technique slot when SecondTechnique is set; a player without the capability is
     * refused.
     */
    public static boolean isAuthorizedAdminGojo(ServerPlayer player) {
        if (!AdminGojoPermissions.canUse(player)) return false;
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(variables -> {
                    double active = variables.SecondTechnique
                            ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique;
                    return active == 777.0;
                }).orElse(false);
    }

    /**
     * Null-checked wrapper over the base mod's anti-Infinity check, applied to both a projectile
     * and its resolved owner.
     */
    public static boolean bypassesInfinity(Entity entity) {
        return entity != null && AntiInfinityProcedure.execute(entity);
    }

    // Prefers the traceable owner, then falls back to the OWNER_UUID tag.
    public static Entity resolveRangedOwner(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof TraceableEntity traceable && traceable.m_19749_() != null) {
            return traceable.m_19749_();
        }
        // The UUID fallback needs a server level for the lookup; elsewhere no owner is returned.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return null;

        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        // An empty tag means no recorded owner; a malformed UUID string is caught and also gives
        // null.
        if (ownerUuid.isEmpty()) return null;
        try {
            return level.m_8791_(UUID.fromString(ownerUuid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // Schedules the discard of a stopped projectile at its recorded expiry time.
    public static void resumeStoppedProjectileExpiry(Entity projectile) {
        if (projectile == null || !(projectile.m_9236_() instanceof ServerLevel level)) return;
        if (!projectile.getPersistentData().m_128471_(NBT_INFINITY_STOPPED)) return;

        CompoundTag data = projectile.getPersistentData();
        long expiresAt = data.m_128454_(NBT_INFINITY_STOP_EXPIRE_AT);
        // A stopped projectile with no positive recorded expiry gets one hold period from now, 30
        // ticks by default, so it cannot stay frozen without a deadline.
        if (expiresAt <= 0L) {
            expiresAt = level.m_46467_()
                    + valueInt("admin_gojo.infinity.hold_ticks", 30);
            data.m_128356_(NBT_INFINITY_STOP_EXPIRE_AT, expiresAt);
        }

        long remaining = expiresAt - level.m_46467_();
        if (remaining <= 0L) {
            projectile.m_146870_();
            return;
        }

        // The delay is capped to int range for the work queue. When the task runs it re-checks
        // liveness, the stopped flag and the stored expiry, so a projectile that was released or
        // had its expiry pushed back is left alone.
        int delay = (int) Math.min(Integer.MAX_VALUE, remaining);
        JujutsucraftaddonMod.queueServerWork(delay, () -> {
            if (projectile.m_6084_()
                    && projectile.getPersistentData().m_128471_(NBT_INFINITY_STOPPED)
                    && projectile.m_9236_().m_46467_()
                    >= projectile.getPersistentData().m_128454_(NBT_INFINITY_STOP_EXPIRE_AT)) {
                projectile.m_146870_();
            }
        });
    }

    /**
     * Advances the Blue charge. It cancels silently on death or loss of authorization, and with a
     * message once the selected technique is no longer 10. Progress is elapsed ticks over the
     * scaled charge length: 30 ticks with a 1.5 multiplier gives 45, so 15 elapsed ticks is about
     * 0.33. The ready flag makes the message and burst fire only on the first tick at 1.0.
     */
    private static void tickBlueCharge(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(NBT_BLUE_CHARGING)) return;

        if (!player.m_6084_() || !isAuthorizedAdminGojo(player)) {
            clearBlueCharge(player);
            return;
        }
        if (selectedBlueSlot(player) != 10) {
            clearBlueCharge(player);
            message(player, "\u00A7c\u2726 Blue charge cancelled.");
            return;
        }

        long elapsed = Math.max(0L, level.m_46467_()
                - data.m_128454_(NBT_BLUE_CHARGE_STARTED_AT));
        int configuredCharge = valueInt("admin_gojo.blue.charge_ticks", 30);
        int maximumCharge = Math.max(1,
                Math.round(configuredCharge * GameChangeManager.getChargeTimeMult(BLUE_ID)));
        double chargeProgress = clamp01((double) elapsed / maximumCharge);
        data.m_128347_("jjku_admin_gojo_blue_charge_progress", chargeProgress);
        boolean reachedFullCharge = chargeProgress >= 1.0
                && !data.m_128471_(NBT_BLUE_CHARGE_READY);
        if (reachedFullCharge) {
            data.m_128379_(NBT_BLUE_CHARGE_READY, true);
            message(player, "\u00A71\u2726 Blue fully charged");
        }
        spawnChargeParticles(level, player, chargeProgress,
                JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get(), reachedFullCharge);

        // Keep charging while the hold key is down.
        if (data.m_128471_("PRESS_Z")) return;

        // On release the charge keys are removed first, and this tick's progress is handed to the
        // two-stage Blue procedure, which decides what a partial charge does.
        clearBlueCharge(player);
        AdminGojoTwoStageBlueProcedure.releaseChargedRing(level, player, chargeProgress);
    }

    /**
     * Removes the four Blue charge keys; removing absent keys does nothing, so callers use it
     * freely as a cancel.
     */
    private static void clearBlueCharge(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(NBT_BLUE_CHARGING);
        data.m_128473_(NBT_BLUE_CHARGE_STARTED_AT);
        data.m_128473_(NBT_BLUE_CHARGE_READY);
        data.m_128473_("jjku_admin_gojo_blue_charge_progress");
    }

    /**
     * Same flow as the Blue charge, with slot 11 and a 100-tick default length, but release goes
     * to executeMaximumRed, which re-checks the cost at the reached progress and may still refuse.
     */
    private static void tickRedCharge(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(NBT_RED_CHARGING)) return;

        if (!player.m_6084_() || !isAuthorizedAdminGojo(player)) {
            clearRedCharge(player);
            return;
        }
        if (selectedBlueSlot(player) != 11) {
            clearRedCharge(player);
            message(player, "\u00A7c\u2726 Red charge cancelled.");
            return;
        }

        long elapsed = Math.max(0L, level.m_46467_()
                - data.m_128454_(NBT_RED_CHARGE_STARTED_AT));
        // With the fallback 100 ticks and multiplier 1.0, 25 elapsed ticks gives progress 0.25 and
        // a release cost of 225 CE.
        int configuredCharge = valueInt("admin_gojo.red_max.charge_ticks", 100);
        int maximumCharge = Math.max(1,
                Math.round(configuredCharge * GameChangeManager.getChargeTimeMult(MAX_RED_ID)));
        double chargeProgress = clamp01((double) elapsed / maximumCharge);
        data.m_128347_(NBT_RED_CHARGE_PROGRESS, chargeProgress);
        boolean reachedFullCharge = chargeProgress >= 1.0
                && !data.m_128471_(NBT_RED_CHARGE_READY);
        if (reachedFullCharge) {
            data.m_128379_(NBT_RED_CHARGE_READY, true);
            message(player, "\u00A7c\u2726 Red fully charged");
        }
        spawnChargeParticles(level, player, chargeProgress,
                JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get(), reachedFullCharge);

        if (data.m_128471_("PRESS_Z")) return;

        clearRedCharge(player);
        executeMaximumRed(level, player, chargeProgress);
    }

    private static void clearRedCharge(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(NBT_RED_CHARGING);
        data.m_128473_(NBT_RED_CHARGE_STARTED_AT);
        data.m_128473_(NBT_RED_CHARGE_PROGRESS);
        data.m_128473_(NBT_RED_CHARGE_READY);
    }

    /**
     * Purple charge: slot 12, an 80-tick default length, and release hands the progress to the
     * two-stage Purple procedure.
     */
    private static void tickPurpleCharge(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(NBT_PURPLE_CHARGING)) return;

        if (!player.m_6084_() || !isAuthorizedAdminGojo(player)) {
            clearPurpleCharge(player);
            return;
        }
        if (selectedBlueSlot(player) != 12) {
            clearPurpleCharge(player);
            message(player, "\u00A7c\u2726 Purple charge cancelled.");
            return;
        }

        long elapsed = Math.max(0L, level.m_46467_()
                - data.m_128454_(NBT_PURPLE_CHARGE_STARTED_AT));
        int configuredCharge = valueInt("admin_gojo.purple.charge_ticks", 80);
        int maximumCharge = Math.max(1,
                Math.round(configuredCharge * GameChangeManager.getChargeTimeMult(PURPLE_ID)));
        double chargeProgress = clamp01((double) elapsed / maximumCharge);
        data.m_128347_("jjku_admin_gojo_purple_charge_progress", chargeProgress);
        boolean reachedFullCharge = chargeProgress >= 1.0
                && !data.m_128471_(NBT_PURPLE_CHARGE_READY);
        if (reachedFullCharge) {
            data.m_128379_(NBT_PURPLE_CHARGE_READY, true);
            message(player, "\u00A75\u2726 Purple fully charged");
        }
        spawnChargeParticles(level, player, chargeProgress,
                JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get(), reachedFullCharge);

        if (data.m_128471_("PRESS_Z")) return;

        clearPurpleCharge(player);
        AdminGojoTwoStagePurpleProcedure.releaseChargedRow(level, player, chargeProgress);
    }

    private static void clearPurpleCharge(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(NBT_PURPLE_CHARGING);
        data.m_128473_(NBT_PURPLE_CHARGE_STARTED_AT);
        data.m_128473_(NBT_PURPLE_CHARGE_READY);
        data.m_128473_("jjku_admin_gojo_purple_charge_progress");
    }

    /**
     * Emission rate and size grow with progress: every fourth tick below 0.35, every third up to
     * 0.75, then every second. At 0.5 that is every third tick, with 10 particles, horizontal
     * spread about 0.98, vertical 0.70 and speed 0.13. The 56-particle burst is an extra one-off
     * on the tick the charge first completes.
     */
    private static void spawnChargeParticles(ServerLevel level, ServerPlayer player,
            double chargeProgress, SimpleParticleType particle, boolean fullBurst) {
        double progress = clamp01(chargeProgress);
        int interval = progress >= 0.75 ? 2 : progress >= 0.35 ? 3 : 4;
        if (level.m_46467_() % interval == 0L) {
            int count = 3 + (int) Math.round(21.0 * Math.pow(progress, 1.5));
            double horizontalSpread = 0.25 + 1.45 * progress;
            double verticalSpread = 0.30 + 0.80 * progress;
            double speed = 0.04 + 0.18 * progress;
            level.m_8767_(particle, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5,
                    player.m_20189_(), count, horizontalSpread, verticalSpread, horizontalSpread, speed);
        }
        if (fullBurst) {
            level.m_8767_(particle, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5,
                    player.m_20189_(), 56, 2.2, 1.4, 2.2, 0.28);
        }
    }

    /**
     * Builds a stationary Blue core at the point returned by blueTargetPoint (32 blocks by
     * default) and stores its whole field tuning in the core's NBT for tickBlueCore.
     */
    private static void spawnBlue(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) return;
        if (!isAuthorizedAdminGojo(player)) return;
        String abilityId = BLUE_ID;
        // Perform the failable cooldown/CE gate before manufacturing the entity, so a denied cast
        // has no block/entity side effects; commit only once all core setup has succeeded.
        if (!canBeginCeAbility(player, abilityId)) return;

        String prefix = "admin_gojo.blue";
        double targetRange = value(prefix + ".target_range", 32.0);
        Vec3 targetPoint = blueTargetPoint(player, targetRange);
        Entity blue = JujutsucraftModEntities.BLUE.get()
                .m_262451_(level, (CompoundTag) null, null,
                        BlockPos.m_274446_(targetPoint), MobSpawnType.MOB_SUMMONED,
                        false, false);
        if (blue == null) return;
        blue.m_7678_(targetPoint.f_82479_, targetPoint.f_82480_, targetPoint.f_82481_,
                player.m_146908_(), player.m_146909_());
        configureRotation(blue, player);
        SetRangedAmmoProcedure.execute(player, blue);

        // Blue is a summoned attractor, not a ballistic projectile: stop native directional
        // propulsion and let the custom field become the sole source of its movement.
        writePower(blue, Vec3.f_82478_);
        blue.m_20256_(Vec3.f_82478_);
        blue.m_20242_(true);
        // Physics and gravity are off, and the entity is hidden and invulnerable; what players see
        // comes from AdminGojoSpatialVisuals and the spiral particles.
        blue.f_19794_ = true;
        blue.m_6842_(true);
        blue.m_20331_(true);

        double radius = value(prefix + ".radius", 18.0);
        int duration = valueInt(prefix + ".duration_ticks", 30);
        CompoundTag data = blue.getPersistentData();
        data.m_128379_(NBT_CANONICAL_BLUE, true);
        data.m_128379_("adminBlue", true);
        // The owner UUID lets tickBlueCore find the caster each tick and lets resolveRangedOwner
        // and isOwnedBy recognise the core as the player's.
        data.m_128359_("OWNER_UUID", player.m_20149_());
        data.m_128356_(NBT_BLUE_STARTED_AT, level.m_46467_());
        data.m_128347_(NBT_BASE_DAMAGE, value(prefix + ".damage", 8.0));
        data.m_128347_(NBT_RADIUS, radius);
        data.m_128347_(NBT_CRUSH_RADIUS, value(prefix + ".crush_radius", 2.0));
        data.m_128347_(NBT_PULL_STRENGTH, value(prefix + ".pull_strength", 0.16));
        data.m_128347_(NBT_BLUE_LIFT_IMPULSE, value(prefix + ".lift_impulse", 0.11));
        data.m_128405_(NBT_BLUE_LIFT_TICKS, valueInt(prefix + ".lift_ticks", 8));
        data.m_128347_(NBT_BLUE_MAX_SPEED, value(prefix + ".speed", 2.8));
        data.m_128347_(NBT_BLUE_VELOCITY_RETENTION,
                value(prefix + ".velocity_retention", 0.94));
        data.m_128405_(NBT_BLUE_DAMAGE_INTERVAL,
                valueInt(prefix + ".damage_interval_ticks", 10));
        // Orbit is off for this cast: zero orbit ticks make orbitFactor 0 in pullBlueTarget and
        // spawnBlueSpiral.
        data.m_128405_(NBT_BLUE_ORBIT_TICKS, 0);
        data.m_128347_(NBT_BLUE_ORBIT_STRENGTH, 0.0);
        data.m_128405_(NBT_DURATION, duration);
        data.m_128359_("jjkur_gc_carrier_ability", abilityId);
        configureLivingProjectile(blue, value(prefix + ".size", 0.35),
                value(prefix + ".health", 5000.0));

        boolean added = level.m_7967_(blue);
        if (!added) {
            blue.m_146870_();
            return;
        }

        // Spend CE and apply the cooldown only after the core has spawned.
        commitCeAbility(player, abilityId);
        // Visuals are attached only after the core is in the level and paid for.
        AdminGojoSpatialVisuals.attach(level, blue, AdminGojoSpatialVisuals.AbilityVisual.BLUE);
        Vec3 center = blue.m_20182_();
        level.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_, center.f_82481_,
                6, 0.12, 0.12, 0.12, 0.01);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11898_,
                SoundSource.PLAYERS, 1.0F, 0.9F);
        message(player, "\u00A79\u2726 Cursed Technique Lapse: Blue");
    }

    /**
     * Per-tick driver run on a Blue core. It discards the core once its age reaches the stored
     * duration (at least 1), or when the owner is offline or dead. Otherwise it pins the core in
     * place and pulls living entities, dropped items and projectiles in a box of twice the radius,
     * excluding other Blue cores. pullBlueTarget rejects anything beyond the true radius, so the
     * field is effectively a sphere.
     */
    public static void tickBlueCore(LivingEntity core) {
        if (!(core.m_9236_() instanceof ServerLevel level)) return;
        if (!core.getPersistentData().m_128471_(NBT_CANONICAL_BLUE)) return;

        CompoundTag data = core.getPersistentData();
        // Age is game time since the stored start, clamped at 0 if the clock reads earlier.
        long age = Math.max(0L, level.m_46467_() - data.m_128454_(NBT_BLUE_STARTED_AT));
        int duration = Math.max(1, data.m_128451_(NBT_DURATION));
        if (age >= duration) {
            core.m_146870_();
            return;
        }

        ServerPlayer owner = blueOwner(level, data.m_128461_("OWNER_UUID"));
        if (owner == null || !owner.m_6084_()) {
            core.m_146870_();
            return;
        }

        // Maintain the core as a stationary point even if another system applies knockback to it.
        core.m_20256_(Vec3.f_82478_);
        core.m_20242_(true);
        // Flags the zeroed motion for syncing to clients.
        core.f_19864_ = true;

        double radius = Math.max(0.1, data.m_128459_(NBT_RADIUS));
        Vec3 center = core.m_20182_();
        AABB area = new AABB(center, center).m_82400_(radius);
        List<Entity> targets = level.m_6249_(core, area,
                candidate -> {
                    if (!candidate.m_6084_()
                            || candidate.getPersistentData().m_128471_(NBT_CANONICAL_BLUE)) {
                        return false;
                    }
                    return candidate instanceof LivingEntity
                            || candidate instanceof ItemEntity
                            || candidate instanceof Projectile;
                });

        for (Entity target : targets) {
            // Skip the owner, allies and anything they own.
            if (isProtectedBlueTarget(owner, target)) continue;
            pullBlueTarget(level, core, owner, target, center, radius, age, duration);
        }

        spawnBlueSpiral(level, core, center, age);
    }

    /**
     * Velocity for one target: current velocity is kept at the retention factor (0.94 by default),
     * then inward pull, orbit and lift are added and the sum is capped at the max speed. With a
     * 30-tick duration and 8 lift ticks, the eased ramp at age 19 is 0.54. A target 9 blocks in
     * from an 18-block radius has proximity 0.675, giving an inward push of 0.16 * 0.54 * 0.675,
     * about 0.058.
     */
    private static void pullBlueTarget(ServerLevel level, LivingEntity core, ServerPlayer owner,
            Entity target, Vec3 center, double radius, long age, int duration) {
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 offset = center.m_82546_(targetCenter);
        double distance = offset.m_82553_();
        // A target exactly at the centre has no direction, and one beyond the radius lies in the
        // box corners; both are skipped.
        if (distance < 1.0e-5 || distance > radius) return;

        CompoundTag data = core.getPersistentData();
        // Acceleration stays low during the lift window, then eases in over the remaining lifetime.
        int liftTicks = Math.max(1, data.m_128451_(NBT_BLUE_LIFT_TICKS));
        double postLiftProgress = clamp01((double) (age - liftTicks)
                / Math.max(1, duration - liftTicks));
        double smoothAcceleration = postLiftProgress * postLiftProgress
                * (3.0 - 2.0 * postLiftProgress);
        double accelerationRamp = age < liftTicks
                ? 0.08
                : 0.08 + 0.92 * smoothAcceleration;
        double proximity = 0.35 + 0.65 * (1.0 - distance / radius);

        // Orbit influence fades linearly over the orbit ticks.
        int orbitTicks = Math.max(0, data.m_128451_(NBT_BLUE_ORBIT_TICKS));
        double orbitFactor = orbitTicks == 0
                ? 0.0 : clamp01(1.0 - (double) age / orbitTicks);
        double inwardAcceleration = data.m_128459_(NBT_PULL_STRENGTH)
                * accelerationRamp * proximity * (1.0 - 0.7 * orbitFactor);
        Vec3 inward = offset.m_82490_(1.0 / distance);
        Vec3 horizontal = new Vec3(inward.f_82479_, 0.0, inward.f_82481_);
        // A target straight above or below has no horizontal direction, so a fixed per-entity
        // direction derived from its id is used as the tangent.
        Vec3 tangent = horizontal.m_82556_() < 1.0e-8
                ? deterministicTangent(target.m_19879_())
                : new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_).m_82541_();
        double orbitAcceleration = data.m_128459_(NBT_BLUE_ORBIT_STRENGTH) * orbitFactor;
        // Upward lift applies only during the lift window.
        double lift = age < liftTicks
                ? data.m_128459_(NBT_BLUE_LIFT_IMPULSE)
                        * (1.0 - (double) age / liftTicks)
                : 0.0;
        // Retention is clamped to 0..1 so config cannot make velocity grow by itself; for lift, at
        // age 4 of 8 lift ticks the push is 0.11 * 0.5 = 0.055.
        double retention = clamp01(data.m_128459_(NBT_BLUE_VELOCITY_RETENTION));
        Vec3 nextVelocity = target.m_20184_()
                .m_82490_(retention)
                .m_82549_(inward.m_82490_(inwardAcceleration))
                .m_82549_(tangent.m_82490_(orbitAcceleration))
                .m_82520_(0.0, lift, 0.0);
        double maxSpeed = Math.max(0.1, data.m_128459_(NBT_BLUE_MAX_SPEED));
        double speed = nextVelocity.m_82553_();
        if (speed > maxSpeed) nextVelocity = nextVelocity.m_82490_(maxSpeed / speed);

        // The result is written through the base mod's vector procedure and flagged for syncing.
        EntityVectorProcedure.execute(target, nextVelocity.f_82479_, nextVelocity.f_82480_, nextVelocity.f_82481_);
        target.f_19864_ = true;

        // Crush damage hits only living targets within the crush radius (2 by default), on ticks
        // where age is a multiple of the interval, so ages 0, 10 and 20 of a 30-tick life by
        // default. It skips invulnerability frames and is attributed to the core with the owner as
        // the cause.
        int damageInterval = Math.max(1, data.m_128451_(NBT_BLUE_DAMAGE_INTERVAL));
        if (target instanceof LivingEntity livingTarget
                && distance <= data.m_128459_(NBT_CRUSH_RADIUS)
                && age % damageInterval == 0L) {
            String abilityId = data.m_128461_("jjkur_gc_carrier_ability");
            JJKURDamageHelper.dealDamageNoIFrames(livingTarget,
                    core.m_269291_().m_269104_(core, owner),
                    (float) data.m_128459_(NBT_BASE_DAMAGE),
                    owner, abilityId);
        }
    }

    /**
     * Spiral particles around the core: 2 lanes for a plain Blue and 4 for the maximum variant,
     * evenly spaced in angle and rotating with age. With a count of 0, sendParticles uses the
     * offset as the particle's motion, so each particle drifts inward and around. A plain Blue's
     * 3.2 outer radius puts the lanes at about 2.30 and 3.01 blocks.
     */
    private static void spawnBlueSpiral(ServerLevel level, LivingEntity core, Vec3 center, long age) {
        CompoundTag data = core.getPersistentData();
        boolean maximum = data.m_128471_(NBT_BLUE_MAXIMUM);
        String prefix = maximum ? "admin_gojo.blue_max" : "admin_gojo.blue";
        double outerRadius = value(prefix + ".shader_distortion_radius", maximum ? 7.0 : 3.2);
        int lanes = maximum ? 4 : 2;

        // Orbit influence fades linearly over the orbit ticks.
        int orbitTicks = Math.max(0, data.m_128451_(NBT_BLUE_ORBIT_TICKS));
        double orbitFactor = orbitTicks == 0
                ? 0.0 : clamp01(1.0 - (double) age / orbitTicks);
        double angularSpeed = maximum ? 0.30 : 0.38;

        for (int lane = 0; lane < lanes; lane++) {
            double radialDistance = outerRadius * (lane % 2 == 0 ? 0.72 : 0.94);
            double angle = age * angularSpeed + lane * (Math.PI * 2.0 / lanes);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            Vec3 velocity = radial.m_82490_(-(0.10 - orbitFactor * 0.07))
                    .m_82549_(tangent.m_82490_(0.07 + orbitFactor * 0.12))
                    .m_82520_(0.0, 0.01, 0.0);
            Vec3 particlePosition = center.m_82549_(radial.m_82490_(radialDistance))
                    .m_82520_(0.0, (lane % 3 - 1) * 0.18, 0.0);
            level.m_8767_(ParticleTypes.f_123745_,
                    particlePosition.f_82479_, particlePosition.f_82480_, particlePosition.f_82481_, 0,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
        }

        // Ground dust is emitted every second tick.
        if (age % 2L == 0L) {
            spawnBlueGroundDust(level, center, outerRadius, age, maximum, orbitFactor);
        }
    }

    /**
     * Looks one to three blocks below the centre for the first block that is not air and has a
     * collision shape, and kicks up particles of that block just above it; nothing spawns without
     * such a block. Dust lanes sit close in, at most 2.5 blocks, at 0.896 and 1.152 for a plain
     * Blue.
     */
    private static void spawnBlueGroundDust(ServerLevel level, Vec3 center, double outerRadius,
            long age, boolean maximum, double orbitFactor) {
        BlockPos groundPos = null;
        BlockState groundState = null;
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos candidate = BlockPos.m_274561_(
                    center.f_82479_, center.f_82480_ - depth, center.f_82481_);
            BlockState state = level.m_8055_(candidate);
            if (!state.m_60795_()
                    && !state.m_60812_(level, candidate).m_83281_()) {
                groundPos = candidate;
                groundState = state;
                break;
            }
        }
        if (groundPos == null || groundState == null) return;

        int lanes = maximum ? 3 : 2;
        for (int lane = 0; lane < lanes; lane++) {
            double radialDistance = Math.min(2.5,
                    outerRadius * (lane % 2 == 0 ? 0.28 : 0.36));
            double angle = age * (maximum ? 0.26 : 0.20)
                    + lane * (Math.PI * 2.0 / lanes);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            Vec3 velocity = radial.m_82490_(-(0.055 - orbitFactor * 0.035))
                    .m_82549_(tangent.m_82490_(0.025 + orbitFactor * 0.08))
                    .m_82520_(0.0, 0.10, 0.0);
            Vec3 particlePosition = new Vec3(
                    center.f_82479_ + radial.f_82479_ * radialDistance,
                    groundPos.m_123342_() + 1.02,
                    center.f_82481_ + radial.f_82481_ * radialDistance);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, groundState),
                    particlePosition.f_82479_, particlePosition.f_82480_, particlePosition.f_82481_, 0,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
        }
    }

    /**
     * Aim point for Blue: a ray from the eyes along the look up to the range (at least one block),
     * stopped by block colliders with fluids ignored, then shortened to the first pickable
     * non-spectator entity on that segment with 0.3 inflation. If nothing is hit, the point is the
     * full range ahead in mid-air.
     */
    private static Vec3 blueTargetPoint(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        // The ray reaches at least one block.
        Vec3 requestedEnd = eye.m_82549_(normalizedLook(player).m_82490_(Math.max(1.0, range)));
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                eye, requestedEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS
                ? requestedEnd : blockHit.m_82450_();

        EntityHitResult entityHit = ProjectileUtil.m_150175_(
                player.m_9236_(), player, eye, end,
                new AABB(eye, end).m_82400_(1.0),
                candidate -> candidate != player && !candidate.m_5833_() && candidate.m_6087_(),
                0.30f);
        return entityHit == null ? end : entityHit.m_82450_();
    }

    /**
     * Resolves the owner only as an online player; a missing, malformed or non-player UUID yields
     * null, which makes tickBlueCore discard the core.
     */
    private static ServerPlayer blueOwner(ServerLevel level, String ownerUuid) {
        if (ownerUuid == null || ownerUuid.isEmpty()) return null;
        try {
            return level.m_46003_(UUID.fromString(ownerUuid)) instanceof ServerPlayer player
                    ? player : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The same entity id gives the same horizontal unit vector, so a vertically aligned target
     * keeps a steady tangent from tick to tick.
     */
    private static Vec3 deterministicTangent(int entityId) {
        double angle = entityId * 0.754877666;
        return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
    }

    /**
     * Gate and commit in one step, for casts that need no setup between them.
     */
    private static boolean beginCeAbility(ServerPlayer player, String abilityId) {
        if (!canBeginCeAbility(player, abilityId)) return false;
        commitCeAbility(player, abilityId);
        return true;
    }

    /**
     * Spends CE before applying the cooldown, using the same multiplied cost the gate checked.
     */
    private static void commitCeAbility(ServerPlayer player, String abilityId) {
        spendAbilityCost(player, abilityId);
        applyAbilityCooldown(player, abilityId);
    }

    /**
     * Refuses while the general cooldown is active, and for non-Blue ids also under the combat
     * cooldown; Domain Amplification and insufficient CE refuse as well, each with an action-bar
     * message.
     */
    private static boolean canBeginCeAbility(ServerPlayer player, String abilityId) {
        boolean blueAbility = bluePrefix(abilityId) != null;
        if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                || (!blueAbility
                && player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))) {
            message(player, "\u00A7c\u2726 Ability is on cooldown.");
            return false;
        }
        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            message(player, "\u00A7c\u2726 Domain Amplification blocks cursed techniques.");
            return false;
        }
        double cost = effectiveCeCost(abilityId);
        if (currentCe(player) + 1.0e-6 < cost) {
            message(player, "\u00A7c\u2726 Not enough Cursed Energy.");
            return false;
        }
        return true;
    }

    private static void spendAbilityCost(ServerPlayer player, String abilityId) {
        JJKURCEMath.safeSpendJJC(player, effectiveCeCost(abilityId));
    }

    /**
     * Like canBeginCeAbility but takes a precomputed cost, so the charged Red is checked at
     * progress 0 when charging begins and at the reached progress when it fires; the combat
     * cooldown is not checked.
     */
    private static boolean canBeginChargedRed(ServerPlayer player, double cost) {
        if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            message(player, "\u00A7c\u2726 Ability is on cooldown.");
            return false;
        }
        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            message(player, "\u00A7c\u2726 Domain Amplification blocks cursed techniques.");
            return false;
        }
        if (currentCe(player) + 1.0e-6 < cost) {
            message(player, "\u00A7c\u2726 Not enough Cursed Energy.");
            return false;
        }
        return true;
    }

    /**
     * Cooldown grows with charge between 100 and 600 ticks by fallback, so progress 0.5 gives 350
     * ticks before ExtensionBalance scaling; at least 1 tick is passed in.
     */
    private static void commitChargedRed(ServerPlayer player, double cost, double chargeProgress) {
        JJKURCEMath.safeSpendJJC(player, cost);
        int baseTicks = (int) Math.round(chargedValue(
                "admin_gojo.red_max.cooldown_ticks_min", 100.0,
                "admin_gojo.red_max.cooldown_ticks", 600.0,
                chargeProgress));
        int ticks = ExtensionBalance.cooldownTicks(MAX_RED_ID, Math.max(1, baseTicks));
        player.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
    }

    /**
     * Blue ids read their own cooldown key (100 ticks, or 300 for maximum Blue), which valueInt
     * keeps at least 1; other ids use the registry base, and an unknown id or a non-positive base
     * applies nothing. Non-Blue abilities also receive the combat cooldown, matching
     * canBeginCeAbility, which checks that effect only for non-Blue ids.
     */
    private static void applyAbilityCooldown(ServerPlayer player, String abilityId) {
        AbilityRegistry.Ability ability = AbilityRegistry.find(abilityId);
        String prefix = bluePrefix(abilityId);
        if (ability == null && prefix == null) return;

        int baseTicks = prefix == null ? ability.vanillaCooldownTicks()
                : valueInt(prefix + ".cooldown_ticks",
                "gojo_blue_max".equals(abilityId) ? 300 : 100);
        if (baseTicks <= 0) return;

        int ticks = ExtensionBalance.cooldownTicks(abilityId, baseTicks);
        player.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
        if (prefix == null) {
            player.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
        }
    }

    /**
     * Infinity upkeep: Domain Amplification ends it silently, and an unpaid due drain ends it with
     * a message. A paid or free drain schedules the next one an interval later (10 ticks by
     * default), and projectiles are checked on every call that keeps Infinity on.
     */
    private static void tickInfinity(ServerLevel level, ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(NBT_INFINITY_ACTIVE)) return;

        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            setInfinity(player, false, false);
            return;
        }

        long now = level.m_46467_();
        if (now >= player.getPersistentData().m_128454_(NBT_INFINITY_DRAIN_AFTER)) {
            double drain = infinityDrainCost();
            if (drain > 0.0) {
                if (currentCe(player) + 1.0e-6 < drain) {
                    setInfinity(player, false, true);
                    return;
                }
                JJKURCEMath.safeSpendJJC(player, drain);
            }
            player.getPersistentData().m_128356_(NBT_INFINITY_DRAIN_AFTER, now
                    + valueInt("admin_gojo.infinity.drain_interval_ticks", 10));
        }

        stopIncomingProjectiles(level, player);
    }

    /**
     * Candidates are Projectiles, ranged-ammo entities, or anything with a nonzero
     * NameRanged_ranged value. The scan box is far larger than the default 1.25 boundary, so fast
     * projectiles are caught before they cross it.
     */
    private static void stopIncomingProjectiles(ServerLevel level, ServerPlayer player) {
        // Scan at least six blocks around the eyes for projectiles approaching the boundary.
        double radius = value("admin_gojo.infinity.boundary_radius", 1.25);
        Vec3 center = player.m_146892_();
        double scanRadius = Math.max(radius, 6.0);
        AABB scan = new AABB(center, center).m_82400_(scanRadius);

        List<Entity> candidates = level.m_6443_(Entity.class, scan,
                candidate -> candidate != player && candidate.m_6084_()
                        && (candidate instanceof Projectile
                        || candidate.m_6095_().m_204039_(RANGED_AMMO)
                        || candidate.getPersistentData().m_128459_("NameRanged_ranged") != 0.0));

        // Per candidate, skipped in order: the player's own projectiles; already frozen ones,
        // which are held in place again instead; those left to the damage defense; friendly ones
        // or those with a friendly owner; and anything passing the anti-Infinity check itself or
        // through its owner.
        for (Entity candidate : candidates) {
            if (isOwnedBy(player, candidate)) continue;
            if (candidate.getPersistentData().m_128471_(NBT_INFINITY_STOPPED)) {
                maintainStoppedProjectile(candidate);
                continue;
            }
            // Projectiles intercepted by the active damage defense are left to it.
            if (AdminGojoStateManager.isDamageDefenseActive(player)
                    && AdminGojoStateManager.physicallyIntercepts(candidate)) continue;

            Entity owner = resolveRangedOwner(candidate);
            if (isFriendly(player, owner) || isFriendly(player, candidate)) continue;
            if (bypassesInfinity(owner) || bypassesInfinity(candidate)) continue;

            Vec3 velocity = candidate.m_20184_();
            boolean jjcRanged = candidate.m_6095_().m_204039_(RANGED_AMMO)
                    || candidate.getPersistentData().m_128459_("NameRanged_ranged") != 0.0;
            // A base-mod ranged entity with no motion has its stored power values used as its
            // heading instead.
            if (jjcRanged && velocity.m_82556_() < 1.0e-8) {
                CompoundTag data = candidate.getPersistentData();
                velocity = new Vec3(data.m_128459_("x_power"), data.m_128459_("y_power"),
                        data.m_128459_("z_power"));
            }
            // Contact comes first from movement actually completed since last tick, which catches
            // a projectile that crossed the sphere in one step, and otherwise from the current
            // heading; no contact means it is not entering the boundary.
            Vec3 position = candidate.m_20182_();
            Vec3 completedContact = completedBoundaryContact(
                    candidate, center, position, velocity, radius, scanRadius * 2.0);
            Vec3 contact = completedContact != null
                    ? completedContact
                    : boundaryContact(center, position, velocity, radius);
            if (contact == null) continue;

            stopProjectile(level, player, candidate, contact);
        }
    }

    /**
     * Holds a frozen projectile in place: clears power and motion, zeroes built-in acceleration,
     * disables gravity, sets the base mod's Stop flag and pins any beam lifetime counter.
     */
    private static void maintainStoppedProjectile(Entity projectile) {
        // Re-apply the stop state every tick.
        CompoundTag data = projectile.getPersistentData();
        data.m_128379_("Stop", true);
        data.m_128347_("x_power", 0.0);
        data.m_128347_("y_power", 0.0);
        data.m_128347_("z_power", 0.0);
        lockBeamCarrierLifetime(projectile, data);
        projectile.m_20256_(Vec3.f_82478_);
        clearProjectileAcceleration(projectile);
        projectile.m_20242_(true);
        projectile.f_19864_ = true;
    }

    /**
     * Freezes a projectile at the contact point and records the player as stop owner; beam
     * carriers also get old_x/y/z set to the contact. Particles, the client contact effect, the
     * expiry and its scheduled discard happen only on the first stop, so stopping again does not
     * extend the expiry.
     */
    private static void stopProjectile(ServerLevel level, ServerPlayer player, Entity projectile,
            Vec3 contact) {
        CompoundTag data = projectile.getPersistentData();
        boolean firstStop = !data.m_128471_(NBT_INFINITY_STOPPED);
        data.m_128379_(NBT_INFINITY_STOPPED, true);
        data.m_128359_(NBT_INFINITY_STOP_OWNER, player.m_20149_());
        data.m_128379_("Stop", true);
        data.m_128347_("x_power", 0.0);
        data.m_128347_("y_power", 0.0);
        data.m_128347_("z_power", 0.0);
        lockBeamCarrierLifetime(projectile, data);

        projectile.m_6034_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
        if (isBeamCarrier(projectile)) {
            data.m_128347_("old_x", contact.f_82479_);
            data.m_128347_("old_y", contact.f_82480_);
            data.m_128347_("old_z", contact.f_82481_);
        }
        projectile.m_20256_(Vec3.f_82478_);
        clearProjectileAcceleration(projectile);
        projectile.m_20242_(true);
        projectile.f_19864_ = true;

        if (firstStop) {
            level.m_8767_(ParticleTypes.f_123810_, projectile.m_20185_(),
                    projectile.m_20186_() + projectile.m_20206_() * 0.5, projectile.m_20189_(),
                    12, 0.25, 0.25, 0.25, 0.01);
            // Show the contact effect to clients tracking the player.
            AdminGojoEffectMessage.sendToTrackers(player,
                    "infinity_contact:" + player.m_19879_() + ":" + projectile.m_19879_(), contact,
                    (float) value("admin_gojo.infinity.contact_vfx_radius", 0.65),
                    valueInt("admin_gojo.infinity.contact_vfx_color", 0xDDF7FF),
                    valueInt("admin_gojo.infinity.contact_vfx_duration_ticks", 7));
            int lifetime = valueInt("admin_gojo.infinity.hold_ticks", 30);
            data.m_128356_(NBT_INFINITY_STOP_EXPIRE_AT, level.m_46467_() + lifetime);
            if (isBeamCarrier(projectile)) {
                AdminGojoEffectMessage.sendToTrackers(player,
                        "infinity_hold:" + player.m_19879_() + ":" + projectile.m_19879_(), contact,
                        0.0F, 0, lifetime);
            }
            resumeStoppedProjectileExpiry(projectile);
        }
    }

    /**
     * Contact from last tick's movement. Returns null on an entity's first tick, with non-finite
     * previous coordinates, with no movement, with a step longer than the sweep limit (12 blocks
     * with defaults), or when the completed step points against the current heading.
     */
    private static Vec3 completedBoundaryContact(Entity entity, Vec3 center, Vec3 position,
            Vec3 movement, double radius, double maxSweepDistance) {
        if (entity.f_19797_ <= 0 || !Double.isFinite(entity.f_19854_)
                || !Double.isFinite(entity.f_19855_) || !Double.isFinite(entity.f_19856_)) return null;

        Vec3 previous = new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_);
        Vec3 completedMovement = position.m_82546_(previous);
        double completedLengthSquared = completedMovement.m_82556_();
        if (completedLengthSquared < 1.0e-8
                || completedLengthSquared > maxSweepDistance * maxSweepDistance
                || (movement.m_82556_() >= 1.0e-8
                && completedMovement.m_82526_(movement) <= 0.0)) return null;

        Vec3 previousOffset = previous.m_82546_(center);
        if (previousOffset.m_82556_() <= radius * radius) {
            // Already inside last tick: place the contact on the boundary against the actual
            // displacement rather than the velocity field.
            return incomingBoundary(center, completedMovement, previousOffset, radius);
        }
        // Otherwise the segment from the previous position is tested against the sphere.
        return segmentSphereEntry(center, previous, completedMovement, radius);
    }

    /**
     * Contact from the current position: inside the sphere it is placed on the boundary facing the
     * incoming direction; outside, only a projectile heading toward the centre whose next step
     * reaches the sphere counts.
     */
    private static Vec3 boundaryContact(Vec3 center, Vec3 position, Vec3 movement, double radius) {
        Vec3 offset = position.m_82546_(center);
        double radiusSquared = radius * radius;
        if (offset.m_82556_() <= radiusSquared) return incomingBoundary(center, movement, offset, radius);

        if (movement.m_82556_() < 1.0e-8 || movement.m_82526_(offset) >= 0.0) return null;
        return segmentSphereEntry(center, position, movement, radius);
    }

    /**
     * Places the contact on the side the projectile comes from: movement (0, 0, 1) with radius
     * 1.25 gives the centre plus (0, 0, -1.25). Without movement the offset direction is used, and
     * with neither the top of the sphere.
     */
    private static Vec3 incomingBoundary(Vec3 center, Vec3 incomingMovement,
            Vec3 fallbackOffset, double radius) {
        Vec3 outward;
        if (incomingMovement.m_82556_() >= 1.0e-8) {
            outward = incomingMovement.m_82541_().m_82490_(-1.0);
        } else if (fallbackOffset.m_82556_() >= 1.0e-8) {
            outward = fallbackOffset.m_82541_();
        } else {
            outward = new Vec3(0.0, 1.0, 0.0);
        }
        return center.m_82549_(outward.m_82490_(radius));
    }

    /**
     * Earliest t in [0, 1] where position + t * movement meets the sphere, solving |offset + t *
     * movement|^2 = radius^2. Example: offset (0, 0, -3), movement (0, 0, 4), radius 1 gives halfB
     * -12, discriminant 144 - 16 * 8 = 16 and t = (12 - 4) / 16 = 0.5, that is (0, 0, -1) from the
     * centre. A miss or an entry outside the step gives null.
     */
    private static Vec3 segmentSphereEntry(Vec3 center, Vec3 position, Vec3 movement,
            double radius) {
        Vec3 offset = position.m_82546_(center);
        double movementSquared = movement.m_82556_();
        if (movementSquared < 1.0e-8) return null;
        double halfB = offset.m_82526_(movement);
        double discriminant = halfB * halfB
                - movementSquared * (offset.m_82556_() - radius * radius);
        if (discriminant < 0.0) return null;

        double entry = (-halfB - Math.sqrt(discriminant)) / movementSquared;
        if (entry < 0.0 || entry > 1.0) return null;
        return position.m_82549_(movement.m_82490_(entry));
    }

    private static void lockBeamCarrierLifetime(Entity projectile, CompoundTag data) {
        // Reset a running beam carrier lifetime counter while it is stopped.
        if (isBeamCarrier(projectile) && data.m_128459_("cnt_life") > 0.0) {
            data.m_128347_("cnt_life", 1.0);
        }
    }

    private static void clearProjectileAcceleration(Entity projectile) {
        if (projectile instanceof AbstractHurtingProjectile hurtingProjectile) {
            // Zero the built-in acceleration so the projectile stays in place.
            hurtingProjectile.f_36813_ = 0.0;
            hurtingProjectile.f_36814_ = 0.0;
            hurtingProjectile.f_36815_ = 0.0;
        }
    }

    /**
     * Recognises two base-mod bullet types by registry id; only these get the cnt_life and
     * old_x/y/z handling when frozen.
     */
    private static boolean isBeamCarrier(Entity projectile) {
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        if (!"jujutsucraft".equals(typeId.m_135827_())) return false;
        String path = typeId.m_135815_();
        return "bullet_curse_power_projectile".equals(path)
                || "bullet_flame_projectile".equals(path);
    }

    /**
     * Ownership by traceable owner, then by matching OWNER_UUID string.
     */
    private static boolean isOwnedBy(ServerPlayer player, Entity candidate) {
        if (candidate instanceof TraceableEntity traceable && traceable.m_19749_() == player) {
            return true;
        }

        CompoundTag data = candidate.getPersistentData();
        if (player.m_20149_().equals(data.m_128461_("OWNER_UUID"))) return true;

        // A candidate sharing the player's ranged provenance tag counts as the player's own.
        double playerName = player.getPersistentData().m_128459_("NameRanged");
        double playerRanged = player.getPersistentData().m_128459_("NameRanged_ranged");
        double candidateName = data.m_128459_("NameRanged");
        double candidateRanged = data.m_128459_("NameRanged_ranged");
        // A zero tag value on the player counts as no tag, so a player with neither value set
        // matches nothing on this path.
        return (playerName != 0.0
                && (playerName == candidateName || playerName == candidateRanged))
                || (playerRanged != 0.0
                && (playerRanged == candidateName || playerRanged == candidateRanged));
    }

    /**
     * Excluded from Blue: the caster's own entities, friendly entities, and entities whose
     * resolved ranged owner is friendly.
     */
    public static boolean isProtectedBlueTarget(ServerPlayer player, Entity target) {
        return target != null && (isOwnedBy(player, target)
                || isFriendly(player, target)
                || isFriendly(player, resolveRangedOwner(target)));
    }

    /**
     * Friendly means the player itself, an ally by the game's team rules, or friendly under
     * AoeTargetFilter.
     */
    private static boolean isFriendly(ServerPlayer player, Entity source) {
        return source != null
                && (source == player || player.m_7307_(source)
                || AoeTargetFilter.isFriendly(player, source));
    }

    private static void clearExpiredNativeToggleMarkers(ServerPlayer player) {
        // Drop toggle markers once the native effects have ended.
        if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            player.getPersistentData().m_128473_(NBT_DOMAIN_AMPLIFICATION_TOGGLED);
        }
        // Ending the RCT marker also runs the release procedure, as a real key release would.
        if (player.getPersistentData().m_128471_(NBT_RCT_TOGGLED)
                && !player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
            KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(player);
            player.getPersistentData().m_128473_(NBT_RCT_TOGGLED);
        }
    }

    /**
     * Every interval of the player's tick count (10 by default, at least 1 through valueInt),
     * living entities within 64 blocks that AoeTargetFilter does not call friendly get a 30-tick
     * glowing effect with particles hidden.
     */
    private static void tickSixEyes(ServerLevel level, ServerPlayer player) {
        int interval = valueInt("admin_gojo.six_eyes.scan_interval_ticks", 10);
        if (player.f_19797_ % interval != 0) return;

        double radius = value("admin_gojo.six_eyes.radius", 64.0);
        int duration = valueInt("admin_gojo.six_eyes.glowing_duration_ticks", 30);
        AABB area = new AABB(player.m_20182_(), player.m_20182_()).m_82400_(radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                target -> target.m_6084_() && !AoeTargetFilter.isFriendly(player, target));
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, duration, 0, false, false));
        }
    }

    /**
     * Writes the flag; turning off also clears the drain timer and discards projectiles this
     * player froze. notify controls the action-bar message.
     */
    private static void setInfinity(ServerPlayer player, boolean active, boolean notify) {
        player.getPersistentData().m_128379_(NBT_INFINITY_ACTIVE, active);
        if (!active) {
            player.getPersistentData().m_128473_(NBT_INFINITY_DRAIN_AFTER);
            discardOwnedStoppedProjectiles(player);
        }
        if (notify) {
            message(player, active ? "\u00A7b\u2726 Infinity: ON" : "\u00A77\u2726 Infinity: OFF");
        }
    }

    /**
     * Only allowlisted players have their frozen projectiles discarded here; other frozen
     * projectiles run out through their scheduled expiry. Loaded entities in all levels are
     * scanned, collected first and discarded after the loops, so no entity list changes while it
     * is iterated.
     */
    private static void discardOwnedStoppedProjectiles(ServerPlayer player) {
        if (!AdminGojoPermissions.isAllowlisted(player.m_20148_())) return;
        String ownerId = player.m_20149_();
        List<Entity> stoppedProjectiles = new ArrayList<>();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                CompoundTag data = entity.getPersistentData();
                if (!data.m_128471_(NBT_INFINITY_STOPPED)) continue;
                // Match only the Infinity stop owner, not the generic OWNER_UUID.
                if (ownerId.equals(data.m_128461_(NBT_INFINITY_STOP_OWNER))) {
                    stoppedProjectiles.add(entity);
                }
            }
        }
        for (Entity stoppedProjectile : stoppedProjectiles) {
            stoppedProjectile.m_146870_();
        }
    }

    /**
     * Does nothing to non-living entities; health sets both the max-health base and current
     * health, and size goes into the base mod's SIZE attribute when present.
     */
    private static void configureLivingProjectile(Entity projectile, double size, double health) {
        if (!(projectile instanceof LivingEntity living)) return;
        AttributeInstance healthAttribute = living.m_21051_(Attributes.f_22276_);
        if (healthAttribute != null) healthAttribute.m_22100_(health);
        living.m_21153_((float) health);

        AttributeInstance sizeAttribute = living.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeAttribute != null) sizeAttribute.m_22100_(size);
    }

    /**
     * Copies the caster's yaw and pitch into the current and previous rotation fields, plus head
     * and body yaw for living entities, so interpolation starts from the caster's facing.
     */
    private static void configureRotation(Entity projectile, ServerPlayer player) {
        projectile.m_146922_(player.m_146908_());
        projectile.m_146926_(player.m_146909_());
        projectile.m_5618_(player.m_146908_());
        projectile.m_5616_(player.m_146908_());
        projectile.f_19859_ = player.m_146908_();
        projectile.f_19860_ = player.m_146909_();
        if (projectile instanceof LivingEntity living) {
            living.f_20884_ = player.m_146908_();
            living.f_20886_ = player.m_146908_();
        }
    }

    /**
     * x/y/z_power are the base mod's NBT velocity values; Infinity reads them back when a ranged
     * entity has no motion.
     */
    private static void writePower(Entity entity, Vec3 power) {
        entity.getPersistentData().m_128347_("x_power", power.f_82479_);
        entity.getPersistentData().m_128347_("y_power", power.f_82480_);
        entity.getPersistentData().m_128347_("z_power", power.f_82481_);
    }

    /**
     * Delayed discard after the duration, skipped if the entity is gone or its marker was removed.
     */
    private static void expireProjectile(Entity projectile, int duration, String marker) {
        JujutsucraftaddonMod.queueServerWork(duration, () -> {
            if (projectile.m_6084_() && projectile.getPersistentData().m_128471_(marker)) {
                projectile.m_146870_();
            }
        });
    }

    /**
     * Falls back to +Z when the look vector is near zero, so later scaling and normalization stay
     * finite.
     */
    private static Vec3 normalizedLook(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        return look.m_82556_() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
    }

    /**
     * CE balance from the base mod's capability; 0 without it, so any cost above the small
     * tolerance is refused.
     */
    private static double currentCe(ServerPlayer player) {
        return player.getCapability(
                net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                null).map(variables -> variables.PlayerCursePower).orElse(0.0);
    }

    /**
     * Selected technique number, rounded; -1 without the capability, which cancels a running
     * charge since no slot matches.
     */
    private static int selectedBlueSlot(ServerPlayer player) {
        return player.getCapability(
                net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                null).map(variables -> (int) Math.round(variables.PlayerSelectCurseTechnique))
                .orElse(-1);
    }

    private static double value(String key, double fallback) {
        return GameChangeManager.getValue(key, fallback);
    }

    /**
     * Clamped to at least 1, so intervals, durations and lock times from config cannot be zero or
     * negative, which also keeps the modulo in tickSixEyes from dividing by zero.
     */
    private static int valueInt(String key, int fallback) {
        return Math.max(1, GameChangeManager.getValueInt(key, fallback));
    }

    private static String bluePrefix(String abilityId) {
        if (BLUE_ID.equals(abilityId)) return "admin_gojo.blue";
        if (MAX_BLUE_ID.equals(abilityId)) return "admin_gojo.blue_max";
        return null;
    }

    /**
     * Linear interpolation between two config values, ordered so a swapped pair still runs from
     * smaller to larger; fallbacks 100 and 600 at progress 0.25 give 225, and progress outside
     * 0..1 is clamped.
     */
    private static double chargedValue(String minimumKey, double minimumFallback,
            String maximumKey, double maximumFallback, double chargeProgress) {
        double first = value(minimumKey, minimumFallback);
        double second = value(maximumKey, maximumFallback);
        double minimum = Math.min(first, second);
        double maximum = Math.max(first, second);
        return minimum + (maximum - minimum) * clamp01(chargeProgress);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Shown on the action bar rather than in chat.
     */
    private static void message(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_(text), true);
    }
}
