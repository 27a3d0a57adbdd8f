/*
 * Runs a held guard ability for one player at a time per UUID. execute stores a GuardState in
 * ACTIVE_GUARDS and sets the PRESS_Z flag. Each server player tick then drains CE per tick and
 * draws arcs while every check passes. A lowest-priority hurt listener reduces damage from
 * projectiles or close melee hits whose path passes near a guard point in front of the player.
 * Every ending except a server stop goes through finishGuard, which removes the state, clears
 * PRESS_Z and applies the cooldown effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiDismantleGuardProcedure {
    public static final String ABILITY_ID = "yuji_dismantle_guard";
    /**
     * The player's selected technique slot must equal this on every tick, or the guard ends.
     */
    public static final int SLOT = 35;

    private static final String MAX_HOLD_KEY = "module_yuji.dismantle_guard.max_hold_ticks";
    private static final String REDUCTION_KEY = "module_yuji.dismantle_guard.reduction_percent";
    private static final double GUARD_FORWARD_OFFSET = 0.60D;
    private static final double GUARD_RADIUS = 0.60D;
    /**
     * Cosine threshold for the front test: an incoming direction up to about 69.5 degrees off the
     * facing still counts as frontal.
     */
    private static final double MIN_FRONT_DOT = 0.35D;
    /**
     * Squared so it can be compared against a squared entity distance (4.5 blocks gives 20.25).
     */
    private static final double MAX_MELEE_SOURCE_DISTANCE_SQR = 4.5D * 4.5D;
    /**
     * The jujutsucraft combat damage type, which counts as melee alongside the vanilla types.
     */
    private static final ResourceKey<DamageType> JJC_DAMAGE_COMBAT = ResourceKey.m_135785_(
        Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_combat"));

    /**
     * A key being present means that player's guard is active; putIfAbsent on this map keeps two
     * starts from both succeeding.
     */
    private static final Map<UUID, GuardState> ACTIVE_GUARDS = new ConcurrentHashMap<>();

    private ModuleYujiDismantleGuardProcedure() {}

    /**
     * Multiplies the registered CE cost by the configured multiplier and floors the result at
     * zero; an unregistered ability yields 0.
     */
    public static double configuredCePerSecond() {
        var ability = ability();
        if (ability == null) return 0.0D;
        return Math.max(0.0D, ability.vanillaCECost() * GameChangeManager.getCECostMult(ABILITY_ID));
    }

    /**
     * Rounds the scaled cooldown to whole ticks, e.g. 100 ticks with a 1.5 multiplier gives 150.
     */
    public static int configuredCooldownTicks() {
        var ability = AbilityRegistry.find(ABILITY_ID);
        return ability == null ? 0 : Math.round(ability.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(ABILITY_ID));
    }

    public static boolean hasAbilityDefinition() {
        return ability() != null;
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE_GUARDS.containsKey(player.m_20148_());
    }

    /**
     * A null player counts as on cooldown, and so does a false result from
     * LogicStartProcedure.execute.
     */
    public static boolean isOnCooldown(ServerPlayer player) {
        return player == null || !LogicStartProcedure.execute(player);
    }

    /**
     * Rejects null, client-side, dead or cooling-down casters, then snapshots the dimension, start
     * time, hold cap and a non-negative CE drain per tick.
     */
    public static boolean execute(ServerPlayer caster, double cePerTick) {
        if (caster == null || caster.m_9236_().m_5776_() || !caster.m_6084_() || isOnCooldown(caster)) return false;
        var state = new GuardState(caster.m_9236_().m_46472_(), caster.m_9236_().m_46467_(),
            configuredMaxHoldTicks(), Math.max(0.0D, cePerTick));
        // If a guard is already active, the existing state is kept and this call reports failure.
        if (ACTIVE_GUARDS.putIfAbsent(caster.m_20148_(), state) != null) return false;
        // tickGuard requires this flag on every tick, so clearing it anywhere ends the guard on
        // the next tick.
        caster.getPersistentData().m_128379_("PRESS_Z", true);
        JJKURAnimHelper.playAnimation(caster.m_9236_(), caster, -3.0D);
        return true;
    }

    /**
     * Applies the cooldown but leaves the animation running, unlike stopOnKeyRelease.
     */
    public static void stopForRadialRelease(ServerPlayer caster) {
        finishGuard(caster, true, false);
    }

    public static void stopOnKeyRelease(ServerPlayer caster) {
        finishGuard(caster, true, true);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // tickGuard checks death, removal, dimension, input and slot and ends the guard through finishGuard when any fails.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Any exception removes the state, so a failing guard cannot keep throwing on every tick.
        try {
            tickGuard(player);
        } catch (Throwable t) {
            finishGuard(player, true, true);
            JujutsucraftaddonMod.LOGGER.error("Module Yuji Dismantle Guard tick failed (state removed)", t);
        }
    }

    private static void tickGuard(ServerPlayer player) {
        var state = ACTIVE_GUARDS.get(player.m_20148_());
        if (state == null) return;
        // The guard ends on death, removal, a dimension change, spectator mode, an inactive
        // module, a released key or a changed slot.
        if (!player.m_6084_() || player.m_213877_() || !state.dimension.equals(player.m_9236_().m_46472_())
            || player.m_5833_() || !ModuleYujiAbilitySystem.isModuleYujiActive(player)
            || !player.getPersistentData().m_128471_("PRESS_Z") || selectedSlot(player) != SLOT) {
            finishGuard(player, true, true);
            return;
        }
        // Age counts game ticks since the start. With a cap of 40 and a start at 1000, tick 1040
        // gives age 40 and ends the guard, so CE is drained at most on ages 0 to 39. A negative
        // age also ends it.
        long age = player.m_9236_().m_46467_() - state.startedAt;
        if (age < 0 || age >= state.maxHoldTicks) {
            finishGuard(player, true, true);
            return;
        }
        var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // The tiny epsilon keeps rounding from ending the guard when CE exactly equals the
        // per-tick cost; the m_7500_ check exempts the player from both this test and the drain.
        if (vars == null || (!player.m_7500_() && vars.PlayerCursePower + 0.000001D < state.cePerTick)) {
            finishGuard(player, true, true);
            return;
        }
        if (!player.m_7500_() && state.cePerTick > 0.0D) {
            // Clamped at zero and then synced so the client sees the new CE.
            vars.PlayerCursePower = Math.max(0.0D, vars.PlayerCursePower - state.cePerTick);
            vars.syncPlayerVariables(player);
        }
        spawnGuardVisual(player.m_284548_(), player, age);
    }

    /**
     * Lowest priority lets the reduction apply to the amount after other listeners have changed
     * it; cancelled events are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onIncomingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer defender) || event.getAmount() <= 0.0F
            || !ACTIVE_GUARDS.containsKey(defender.m_20148_())) return;
        var source = event.getSource();
        var directTarget = source.m_7640_();
        var actor = source.m_7639_();
        // The hit needs a direct entity; sources with the f_268415_ tag or a non-null m_269181_
        // position are never guarded.
        if (directTarget == null || source.m_269533_(DamageTypeTags.f_268415_) || source.m_269181_() != null) return;
        // Hits from a caster with an active domain expansion are never guarded.
        if (actor instanceof LivingEntity domainCaster && domainCaster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        boolean projectile = directTarget instanceof Projectile || source.m_269533_(DamageTypeTags.f_268524_);
        boolean melee = source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_) || source.m_276093_(JJC_DAMAGE_COMBAT);
        // Melee only counts when the attacker hit directly, is living, and stands within 4.5
        // blocks.
        boolean directMelee = melee && directTarget == actor && actor instanceof LivingEntity && actor.m_20280_(defender) <= MAX_MELEE_SOURCE_DISTANCE_SQR;
        if (!projectile && !directMelee) return;

        // Chest height, at 55% of the defender's height.
        Vec3 center = defender.m_20182_().m_82520_(0.0D, defender.m_20206_() * 0.55D, 0.0D);
        Vec3 facing = normalizeOr(defender.m_20154_(), Vec3.m_82498_(0.0F, defender.m_146908_()));
        Vec3 from = incomingStart(directTarget, actor, projectile);
        Vec3 inbound = from.m_82546_(center);
        // Skips zero-length inbound vectors and hits coming from outside the frontal cone.
        if (inbound.m_82556_() < 1.0E-8D || facing.m_82526_(inbound.m_82541_()) < MIN_FRONT_DOT) return;

        Vec3 guard = guardPoint(defender, facing);
        // The line from the incoming start to the body centre must pass within 0.6 blocks of the
        // guard point (squared, 0.36).
        if (distanceToSegmentSqr(guard, from, center) > GUARD_RADIUS * GUARD_RADIUS) return;

        // The configured percent defaults to 50 and is clamped to 0..1: 10 damage at 50 becomes 5,
        // and 150 clamps to 1 and blocks the hit fully.
        float reduction = (float) Mth.m_14008_(GameChangeManager.getValue(REDUCTION_KEY, 50.0D) / 100.0D, 0.0D, 1.0D);
        event.setAmount(event.getAmount() * (1.0F - reduction));
        spawnParryVisual(defender.m_284548_(), guard, facing);
    }

    /**
     * For melee the start is the attacker's chest. A projectile's start is stepped 2 blocks back
     * along its velocity, and a stationary projectile uses its own position.
     */
    private static Vec3 incomingStart(Entity directTarget, Entity actor, boolean projectile) {
        if (!projectile) return actor.m_20182_().m_82520_(0.0D, actor.m_20206_() * 0.55D, 0.0D);
        Vec3 velocity = directTarget.m_20184_();
        if (velocity.m_82556_() < 1.0E-8D) return directTarget.m_20182_();
        return directTarget.m_20182_().m_82546_(velocity.m_82541_().m_82490_(2.0D));
    }

    /**
     * Projects the point onto the segment with t = (p - start)·seg / |seg|², clamped to 0..1. With
     * start (0,0,0), end (2,0,0) and point (1,1,0), t is 0.5 and the result is 1. A zero-length
     * segment measures to start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double length = segment.m_82556_();
        if (length < 1.0E-8D) return point.m_82557_(start);
        double t = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / length, 0.0D, 1.0D);
        return point.m_82557_(start.m_82549_(segment.m_82490_(t)));
    }

    private static void spawnGuardVisual(ServerLevel level, ServerPlayer player, long age) {
        Vec3 facing = normalizeOr(player.m_20154_(), Vec3.m_82498_(0.0F, player.m_146908_()));
        Vec3 right = normalizeOr(facing.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)), new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 center = guardPoint(player, facing);
        // The phase flips every tick, so the two arcs swap sides each tick; the extra particle
        // appears only on even ticks.
        double phase = (age & 1L) == 0L ? 1.0D : -1.0D;
        Vec3 left = center.m_82549_(right.m_82490_(0.18D * phase));
        Vec3 rightAnchor = center.m_82549_(right.m_82490_(-0.18D * phase));
        spawnArcPair(level, left, right.m_82490_(-0.07D * phase));
        spawnArcPair(level, rightAnchor, right.m_82490_(0.07D * phase));
        if ((age & 1L) == 0L) ModuleYujiParticleBudget.send(level, ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.12, 0.12, 0.12, 0.02);
    }

    /**
     * Two arcs are aimed toward each other, followed by a burst of five particles and a sound at
     * 0.75 volume and 1.35 pitch.
     */
    private static void spawnParryVisual(ServerLevel level, Vec3 point, Vec3 facing) {
        Vec3 right = normalizeOr(facing.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)), new Vec3(1.0D, 0.0D, 0.0D));
        spawnArcPair(level, point.m_82549_(right.m_82490_(0.12D)), right.m_82490_(-0.11D));
        spawnArcPair(level, point.m_82549_(right.m_82490_(-0.12D)), right.m_82490_(0.11D));
        ModuleYujiParticleBudget.send(level, ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_, 5, 0.16, 0.16, 0.16, 0.08);
        level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 0.75F, 1.35F);
    }

    private static void spawnArcPair(ServerLevel level, Vec3 point, Vec3 speed) {
        ModuleYujiParticleBudget.send(level, JujutsucraftaddonModParticleTypes.RADIAL_DISMANTLE_ARC_DARK.get(), point.f_82479_, point.f_82480_, point.f_82481_, 0, speed.f_82479_, speed.f_82480_, speed.f_82481_, 1.0D);
        ModuleYujiParticleBudget.send(level, JujutsucraftaddonModParticleTypes.RADIAL_DISMANTLE_ARC.get(), point.f_82479_, point.f_82480_, point.f_82481_, 0, speed.f_82479_, speed.f_82480_, speed.f_82481_, 1.0D);
    }

    /**
     * The point sits 0.6 blocks ahead of the eyes, 0.18 to the right and 0.27 lower. When facing
     * is straight up or down, the cross product is zero and right falls back to +X.
     */
    private static Vec3 guardPoint(ServerPlayer player, Vec3 facing) {
        Vec3 right = normalizeOr(facing.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)), new Vec3(1.0D, 0.0D, 0.0D));
        return player.m_146892_().m_82549_(facing.m_82490_(GUARD_FORWARD_OFFSET)).m_82549_(right.m_82490_(0.18D)).m_82520_(0.0D, -0.27D, 0.0D);
    }

    /**
     * The config value defaults to 40 and is clamped to 1..40, so 100 becomes 40 and 0 becomes 1.
     */
    private static int configuredMaxHoldTicks() {
        return Mth.m_14045_(GameChangeManager.getValueInt(MAX_HOLD_KEY, 40), 1, 40);
    }

    /**
     * Rounds the stored technique number; a missing capability gives -1, which never matches SLOT.
     */
    private static int selectedSlot(ServerPlayer player) {
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .map(cap -> (int) Math.round(cap.PlayerSelectCurseTechnique)).orElse(-1);
    }

    private static AbilityRegistry.Ability ability() {
        return AbilityRegistry.find(ABILITY_ID);
    }

    /**
     * Tries the value, then the fallback, then +Z, so callers always get a unit vector.
     */
    private static Vec3 normalizeOr(Vec3 value, Vec3 fallback) {
        if (value != null && value.m_82556_() >= 1.0E-8D) return value.m_82541_();
        if (fallback != null && fallback.m_82556_() >= 1.0E-8D) return fallback.m_82541_();
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    /**
     * Removing the state first makes repeated calls harmless: after death, a later logout finds no
     * state and applies no second cooldown.
     */
    private static void finishGuard(ServerPlayer player, boolean applyCooldown, boolean stopAnimation) {
        if (player == null) return;
        var state = ACTIVE_GUARDS.remove(player.m_20148_());
        if (state == null) return;
        player.getPersistentData().m_128379_("PRESS_Z", false);
        if (applyCooldown) {
            int ticks = configuredCooldownTicks();
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
        }
        // The stop animation is only played on a living, present player.
        if (stopAnimation && player.m_6084_() && !player.m_213877_()) {
            JJKURAnimHelper.playAnimation(player.m_9236_(), player, -49.0D);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Death and logout apply the cooldown without the stop animation.
        if (event.getEntity() instanceof ServerPlayer player) finishGuard(player, true, false);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finishGuard(player, true, false);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finishGuard(player, true, true);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops all states without touching players, so no cooldown or flag reset happens here.
        ACTIVE_GUARDS.clear();
    }

    /**
     * Immutable snapshot taken at start; the hold cap and drain do not change mid-guard.
     */
    private static final class GuardState {
        private final ResourceKey<Level> dimension;
        private final long startedAt;
        private final int maxHoldTicks;
        private final double cePerTick;

        private GuardState(ResourceKey<Level> dimension, long startedAt, int maxHoldTicks, double cePerTick) {
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.maxHoldTicks = maxHoldTicks;
            this.cePerTick = cePerTick;
        }
    }
}
