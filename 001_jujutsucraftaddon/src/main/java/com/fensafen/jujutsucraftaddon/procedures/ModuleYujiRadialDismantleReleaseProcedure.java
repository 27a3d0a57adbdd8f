/*
 * Runs a timed, server-side area technique for a caster. It first steps the caster forward and
 * plants the foot, then stuns nearby enemies and lifts loose surface blocks as hovering debris.
 * After that it spawns an expanding net visual, deals one round of damage and splits the debris,
 * and finally carves a spaced grid of blocks out of a sphere over many ticks. Each caster's
 * progress lives in one CastState stored in ACTIVE_CASTS under the caster's UUID. The Forge player
 * tick, or tickFromMob for mobs, advances it once per game tick. Every exit path goes through
 * finishCast, which removes the state, applies the cooldown and releases the lock, net, debris and
 * animation.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiDebrisEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ModuleYujiRadialAnimationPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.CinematicQuestHelper;
import com.fensafen.jujutsucraftaddon.util.JJKURDamageHelper;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiCasterLock;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiCutGrid;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiDebrisMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiGradeAtk;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiRadialTimeline;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.SorcererGradeUtil;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registered on the Forge bus so that the player tick, death, logout, dimension change and server
 * stopping handlers below are called without any manual wiring.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiRadialDismantleReleaseProcedure {
    /**
     * Key used to look up the ability definition and its cost and cooldown multipliers, and passed
     * to the damage helper to attribute hits.
     */
    public static final String ABILITY_ID = "yuji_cleave_imbued";
    /**
     * Technique slot the player must still have selected during preparation; isCastStillValid
     * compares it with PlayerSelectCurseTechnique.
     */
    public static final int SLOT = 36;

    /**
     * Config keys read through GameChangeManager; each configured* method clamps the value it
     * reads, so a bad config value cannot push the cast outside fixed bounds.
     */
    private static final String RADIUS_KEY = "module_yuji.cut_grid.radius";
    private static final String ATK_FLOOR_ENABLED_KEY = "module_yuji.cut_grid.atk_floor_enabled";
    private static final String DAMAGE_PER_GRADE_KEY = "module_yuji.cut_grid.damage_per_grade_tier";
    private static final String DAMAGE_PER_REBIRTH_KEY = "module_yuji.cut_grid.damage_per_rebirth";
    private static final String CUT_RADIUS_KEY = "module_yuji.cut_grid.cut_radius";
    private static final String GRID_SPACING_KEY = "module_yuji.cut_grid.spacing";
    private static final String EXPANSION_TICKS_KEY = "module_yuji.cut_grid.expansion_ticks";
    private static final String STUN_TICKS_KEY = "module_yuji.cut_grid.stun_ticks";
    private static final String SAFE_FOOT_RADIUS_KEY = "module_yuji.cleave_burst.safe_foot_radius";
    private static final String STEP_SPEED_KEY = "module_yuji.cleave_net.step_speed";
    /**
     * Elapsed tick at which preparation ends and release runs: stun, lift and foot-plant effects.
     * It is also the lift start time handed to the debris.
     */
    private static final int FOOT_PLANT_TICK = 20;
    /**
     * Elapsed tick at which the net visual spawns and the 24-particle burst fires.
     */
    private static final int NET_START_TICK = 34;
    /**
     * Forward stepping runs on elapsed ticks 14 through 19 inclusive, the six ticks just before
     * the foot plant.
     */
    private static final int STEP_START_TICK = FOOT_PLANT_TICK - 6;
    private static final int STEP_END_TICK = FOOT_PLANT_TICK - 1;
    /**
     * Per-tick budgets for the block-cutting loop, which stops at whichever is reached first:
     * 30,000 removals, 150,000 inspected positions or 40 ms of wall time.
     */
    private static final int MAX_BLOCK_REMOVALS_PER_TICK = 30_000;
    private static final int MAX_BLOCK_CANDIDATES_PER_TICK = 150_000;
    private static final long BLOCK_WORK_NANOS_PER_TICK = 40_000_000L;
    /**
     * Grid preparation is spread over ticks at this many columns per tick so a large radius does
     * not stall a single tick.
     */
    private static final int MAX_PREPARE_COLUMNS_PER_TICK = 2_400;
    /**
     * Hard stop: the cast is finished this many ticks after cutting begins, even if the grid is
     * not done.
     */
    private static final int MAX_CUT_TAIL_TICKS = 400;
    /**
     * Default for the configurable expansion length. tickLiftParticles also uses this constant
     * directly as its particle window, independent of the configured value.
     */
    private static final int EXPANSION_TICKS = 10;
    private static final int STUN_TICKS = 40;
    /**
     * Added to the expansion ticks to give the net visual's lifetime, so it stays a little after
     * it reaches full size.
     */
    private static final int VISUAL_FADE_TICKS = 2;

    private static final double SAFE_FOOT_RADIUS = 2.0D;
    /**
     * Small padding in radius and box tests so targets whose hitbox just touches the sphere edge
     * still count.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Damage type key, resolved against the level's registry on each hit in hitAllInSphere.
     */
    private static final ResourceKey<DamageType> DAMAGE_CURSE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_curse"));
    /**
     * One state per caster UUID. putIfAbsent in start allows at most one cast per caster, and
     * finishCast is the only place that removes entries.
     */
    private static final Map<UUID, CastState> ACTIVE_CASTS = new ConcurrentHashMap<>();

    private ModuleYujiRadialDismantleReleaseProcedure() {}

    /**
     * Base CE cost times the configured multiplier, floored at zero; for example a cost of 100
     * with multiplier 1.5 gives 150. Returns 0 when the ability is not registered.
     */
    public static double configuredCeCost() {
        AbilityRegistry.Ability ability = ability();
        if (ability == null) {
            return 0.0D;
        }
        return Math.max(0.0D, ability.vanillaCECost() * GameChangeManager.getCECostMult(ABILITY_ID));
    }

    /**
     * Fixed at the foot-plant tick, not read from config, so the release always lines up with the
     * step and animation timing.
     */
    public static int configuredPreparationTicks() {
        return FOOT_PLANT_TICK;
    }

    /**
     * Base cooldown times the multiplier, rounded; 200 ticks at 0.75 gives 150. It is applied once
     * per cast by applyEndCooldown.
     */
    public static int configuredCooldownTicks() {
        AbilityRegistry.Ability ability = AbilityRegistry.find(ABILITY_ID);
        return ability == null ? 0 : Math.round(ability.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(ABILITY_ID));
    }

    public static boolean hasAbilityDefinition() {
        return ability() != null;
    }

    /**
     * Player entry point; returns true only when a new cast was registered.
     */
    public static boolean execute(ServerPlayer caster) {
        return start(caster);
    }

    /**
     * Mob entry point. It needs a target, a registered ability and a successful
     * LogicStartProcedure check. The mob is turned to look at the centre of the target's hitbox
     * before starting, so the yaw used for the preparation step points at the target.
     */
    public static boolean castFromMob(Mob caster, LivingEntity target) {
        if (caster == null || target == null || !hasAbilityDefinition() || !LogicStartProcedure.execute(caster)) {
            return false;
        }
        caster.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20191_().m_82399_());
        return start(caster);
    }

    /**
     * Mobs get no player tick event, so whatever drives the mob must call this each tick. Any
     * throwable removes the state so a broken cast cannot stay stuck in the map.
     */
    public static void tickFromMob(LivingEntity caster) {
        try { tickCast(caster); } catch (Throwable throwable) {
            finishCast(caster.m_20148_()); JujutsucraftaddonMod.LOGGER.error("Module Yuji Radial Release mob tick failed (state removed)", throwable);
        }
    }

    /**
     * True only within the first 67 ticks after the start. A cast still in its cutting tail past
     * that point reports false even though its state remains.
     */
    public static boolean isCasting(LivingEntity caster) {
        CastState state = ACTIVE_CASTS.get(caster.m_20148_());
        return state != null && caster.m_9236_().m_46467_() - state.startedAt < 67L;
    }

    public static void cancel(LivingEntity caster) { finishCast(caster.m_20148_()); }

    /**
     * Builds a state snapshot from config and the caster's progression. Non-players get grade tier
     * 0, rebirth level is clamped to 0..7, and damage is calculated once here rather than per hit.
     */
    private static boolean start(LivingEntity caster) {
        if (caster == null || caster.m_9236_().m_5776_() || !caster.m_6084_()) {
            return false;
        }
        double maxRadius = configuredRadius();
        int gradeTier = caster instanceof ServerPlayer player ? SorcererGradeUtil.getGradeTier(player) : 0;
        int rebirthLevel = caster.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(variables -> Math.max(0, Math.min(7, variables.rebirthLevel))).orElse(0);
        CastState state = new CastState(caster.m_9236_().m_46472_(), caster.m_9236_().m_46467_(), configuredPreparationTicks(),
                maxRadius, configuredCutRadius(maxRadius), configuredGridSpacing(), configuredExpansionTicks(), configuredStunTicks(),
                configuredLiftRadius(), configuredMaxLift(), configuredLiftSpeed(), configuredLiftHeightMin(),
                configuredLiftHeightMax(), configuredLineHalfWidth(), configuredSafeFootRadius(), configuredStepSpeed(),
                gradeTier, rebirthLevel, calculateDamage(caster, gradeTier, rebirthLevel));
        state.caster = caster;
        UUID casterId = caster.m_20148_();
        // A previous cast already cutting and at least 67 ticks old is torn down so it does not
        // block a new one. Any other existing cast makes putIfAbsent fail, and the start returns
        // false.
        CastState previous = ACTIVE_CASTS.get(casterId);
        if (previous != null && previous.cutting && caster.m_9236_().m_46467_() - previous.startedAt
                >= 67L) {
            finishCast(casterId);
        }
        if (ACTIVE_CASTS.putIfAbsent(casterId, state) != null) {
            return false;
        }
        // If anything fails after registration, finishCast removes the state and undoes whatever
        // was acquired; it also applies the cooldown.
        try {
            if (caster instanceof ServerPlayer lockedPlayer) {
                ModuleYujiDismantleGuardProcedure.stopForRadialRelease(lockedPlayer);
            }
            // The lock covers the same 67-tick window counted from the cast's start tick, using
            // the self-lock settings captured in the state.
            state.casterLock = new ModuleYujiCasterLock(caster, state.startedAt,
                    67,
                    state.selfLockEnabled, state.selfLockAmplifier);
            state.casterLock.acquire(true);
            if (caster instanceof ServerPlayer animatedPlayer) {
                ModuleYujiRadialAnimationPacket.start(animatedPlayer, state.startedAt);
            }
            return true;
        } catch (RuntimeException | Error exception) {
            finishCast(caster.m_20148_());
            JujutsucraftaddonMod.LOGGER.error("Could not start Radial Release scene", exception); return false;
        }
    }

    /**
     * Runs on the END phase and only for server players, so the cast advances once per server tick
     * after the player's own update.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer caster)) {
            return;
        }
        try { tickCast(caster); } catch (Throwable throwable) {
            finishCast(caster.m_20148_());
            JujutsucraftaddonMod.LOGGER.error("Module Yuji Radial Dismantle Release tick failed (state removed)", throwable);
        }
    }

    /**
     * Advances one cast through its timeline in order: preparation, release, grid preparation and
     * particles, net, cutting, debris collapse and completion. Each early return below ends this
     * tick's work at that stage.
     */
    private static void tickCast(LivingEntity caster) {
        UUID casterId = caster.m_20148_();
        CastState state = ACTIVE_CASTS.get(casterId);
        if (state == null) {
            return;
        }
        // Death, removal or a dimension change ends the cast, because the state holds positions in
        // the original dimension.
        if (!caster.m_6084_() || caster.m_213877_() || !state.dimension.equals(caster.m_9236_().m_46472_())) {
            finishCast(casterId);
            return;
        }
        long now = caster.m_9236_().m_46467_();
        long elapsed = now - state.startedAt;
        // A negative elapsed time, meaning the game time is now before the start, cannot be placed
        // on the timeline, so the cast is dropped.
        if (elapsed < 0L) { finishCast(casterId); return; }
        // Guards against a second call within the same game tick, for example a mob ticked twice,
        // which would otherwise advance the timeline and budgets twice.
        if (state.lastProcessedTick == now) {
            return;
        }
        state.lastProcessedTick = now;
        state.casterLock.tick();
        // The cooldown lands once at 67 ticks even while the cutting tail keeps running.
        if (elapsed >= 67L) {
            applyEndCooldown(state);
        }
        // Validity is only enforced before release; once released, switching technique no longer
        // cancels the cast.
        if (!state.released && !isCastStillValid(caster)) {
            finishCast(casterId); return;
        }
        if (!state.released) {
            movePreparationStep(caster, elapsed, state.stepSpeed);
            if (elapsed < state.preparationTicks) {
                return;
            }
            // The caster must be on the ground on the release tick; being airborne at that moment
            // cancels the cast.
            if (!caster.m_20096_()) {
                finishCast(casterId);
                return;
            }
            release((ServerLevel) caster.m_9236_(), caster, state);
        }
        // From release on, the grid is prepared a chunk at a time each tick, so it is usually
        // ready by the time cutting starts.
        prepareCutGrid(state);
        tickContactParticles((ServerLevel) caster.m_9236_(), caster, state, elapsed);
        tickLiftParticles((ServerLevel) caster.m_9236_(), state, elapsed);
        if (elapsed < NET_START_TICK) {
            return;
        }
        if (!state.netStarted) {
            startNet((ServerLevel) caster.m_9236_(), caster, state);
        }
        // The tick when cutting begins comes from the timeline helper and depends on the
        // configured expansion length.
        int releaseTick = ModuleYujiRadialTimeline.quietStartTick(state.expansionTicks);
        if (elapsed < releaseTick) {
            return;
        }
        if (elapsed >= releaseTick + MAX_CUT_TAIL_TICKS) {
            finishCast(casterId); return;
        }
        // Runs once, on the first cutting tick. Damage and the debris split happen a single time
        // per cast, and damagedTargets blocks repeats.
        if (!state.cutting) {
            state.cutting = true;
            hitAllInSphere((ServerLevel) caster.m_9236_(), caster, state);
            splitAllHovering((ServerLevel) caster.m_9236_(), state, now);
            ((ServerLevel) caster.m_9236_()).m_6263_(null, state.origin.f_82479_,
                    state.origin.f_82480_, state.origin.f_82481_,
                    JujutsucraftaddonModSounds.SLASH2.get(), SoundSource.PLAYERS, 0.6F, 0.70F);
        }
        // From the collapse tick on, hovering debris is released. releaseHovering empties the
        // list, so later calls do nothing.
        if (elapsed >= ModuleYujiRadialTimeline.collapseTick(state.expansionTicks)) {
            releaseHovering(state, now);
        }
        // The cast finishes only when every grid position is handled, no debris is hovering and at
        // least 67 ticks have passed.
        boolean cutsComplete = processCutGrid((ServerLevel) caster.m_9236_(), state);
        if (cutsComplete && elapsed >= 67L) {
            finishCast(casterId);
        }
    }

    /**
     * Mobs always pass. Players must pass the m_5833_ check, still have the module active and
     * still have SLOT selected as their technique.
     */
    private static boolean isCastStillValid(LivingEntity caster) {
        if (!(caster instanceof ServerPlayer)) return true;
        if (caster.m_5833_() || !ModuleYujiAbilitySystem.isModuleYujiActive(caster)) return false;
        return caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(variables -> variables.PlayerSelectCurseTechnique == SLOT).orElse(false);
    }

    /**
     * During ticks 14 to 19, while on the ground, it sets horizontal velocity along the facing
     * direction and keeps vertical velocity. Yaw 0 gives (0, 0, stepSpeed) and yaw 90 gives
     * (-stepSpeed, 0, 0). A non-finite yaw is treated as 0.
     */
    private static void movePreparationStep(LivingEntity caster, long elapsed, double stepSpeed) {
        if (elapsed < STEP_START_TICK || elapsed > STEP_END_TICK || !caster.m_20096_()) {
            return;
        }
        if (stepSpeed <= 0.0D) {
            return;
        }
        float yawDegrees = Float.isFinite(caster.m_146908_()) ? caster.m_146908_() : 0.0F;
        double yaw = Math.toRadians(yawDegrees);
        Vec3 step = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)).m_82490_(stepSpeed);
        caster.m_20334_(step.f_82479_, caster.m_20184_().f_82480_, step.f_82481_);
        // Flags the entity so the velocity set on the server is sent to the client.
        caster.f_19864_ = true;
    }

    /**
     * Fixes the cast's geometry for the rest of its life. gridCenter comes from the caster's
     * m_20097_ block, origin is the caster's position raised by half its height, and the cut grid
     * is built relative to those. The stun, lift, foot-plant effects and screen shake all happen
     * here in one tick.
     */
    private static void release(ServerLevel level, LivingEntity caster, CastState state) {
        state.released = true;
        state.gridCenter = caster.m_20097_();
        state.origin = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.5D, 0.0D);
        state.cutPositions = createCutPositions(state.gridCenter, state.origin, state.cutRadius, state.gridSpacing,
                state.safeFootRadius);
        stunAura(level, caster, state);
        liftBlocks(level, caster, state);
        Vec3 footPlant = spawnPressureSpike(level, caster);
        level.m_6263_(null, footPlant.f_82479_, footPlant.f_82480_, footPlant.f_82481_,
                SoundEvents.f_12442_, SoundSource.PLAYERS, 0.8F, 0.70F);
        level.m_6263_(null, footPlant.f_82479_, footPlant.f_82480_, footPlant.f_82481_,
                JujutsucraftaddonModSounds.TSUKUMOGROUND.get(), SoundSource.PLAYERS, 0.7F, 0.45F);
        for (ServerPlayer viewer : level.m_6907_()) {
            // 576 is 24 squared, so viewers within 24 blocks of the caster, plus the caster, get
            // the shake.
            if (viewer == caster || viewer.m_20280_(caster) <= 576.0D) {
                CinematicQuestHelper.screenShake(viewer, 0.25F, 3);
            }
        }
    }

    /**
     * Between the foot plant and the start of cutting, it emits three particles 120 degrees apart
     * on a 0.9-block ring. The angle advances 2.4 radians per tick, so the ring appears to spin.
     * On the net tick it adds 24 particles pushed outward at 0.25 speed.
     */
    private static void tickContactParticles(ServerLevel level, LivingEntity caster, CastState state, long tick) {
        // Uses the fixed origin once released and otherwise follows the caster's mid-body.
        Vec3 center = state.released ? state.origin : caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.5D, 0.0D);
        if (tick < FOOT_PLANT_TICK || tick >= ModuleYujiRadialTimeline.quietStartTick(state.expansionTicks)
                || state.lastAuraParticleTick == tick) {
            return;
        }
        state.lastAuraParticleTick = tick;
        for (int i = 0; i < 3; i++) {
            double angle = tick * 2.4D + i * Math.PI * 2.0D / 3.0D;
            ModuleYujiParticleBudget.send(level, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(),
                    center.f_82479_ + Math.cos(angle) * 0.9D, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * 0.9D, 0, 0.0D, 0.04D, 0.0D, 1.0D);
        }
        if (tick == NET_START_TICK) {
            for (int i = 0; i < 24; i++) {
                double angle = tick * 2.4D + i * Math.PI * 2.0D / 24.0D;
                ModuleYujiParticleBudget.send(level, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(),
                        center.f_82479_ + Math.cos(angle) * 0.9D, center.f_82480_,
                        center.f_82481_ + Math.sin(angle) * 0.9D, 0, Math.cos(angle) * 0.25D, 0.0D,
                        Math.sin(angle) * 0.25D, 1.0D);
            }
        }
    }

    /**
     * Spawns the net visual at the origin with the configured width, radius and expansion time. It
     * is stored so finishCast can discard it if the cast ends early.
     */
    private static void startNet(ServerLevel level, LivingEntity caster, CastState state) {
        state.netStarted = true;
        state.net = ModuleYujiVisualEntity.spawn(level, caster, state.origin, new Vec3(0.0D, 0.0D, 1.0D),
                state.lineHalfWidth, (float) state.maxRadius, state.expansionTicks, 3,
                state.expansionTicks + VISUAL_FADE_TICKS, Vec3.f_82478_);
        Vec3 footPlant = state.origin;
        level.m_6263_(null, footPlant.f_82479_, footPlant.f_82480_, footPlant.f_82481_,
                JujutsucraftaddonModSounds.DISMANTLE.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
    }

    /**
     * Expresses the origin relative to the centre of the grid block. With gridCenter (10, 63, -5)
     * the block centre is (10.5, 63.5, -4.5), so an origin of (10.3, 64.9, -4.7) becomes (-0.2,
     * 1.4, -0.2).
     */
    private static ModuleYujiCutGrid createCutPositions(BlockPos gridCenter, Vec3 origin, double radius,
            int spacing, double safeFootRadius) {
        Vec3 relativeOrigin = origin.m_82546_(Vec3.m_82512_(gridCenter));
        return new ModuleYujiCutGrid(relativeOrigin.f_82479_, relativeOrigin.f_82480_, relativeOrigin.f_82481_,
                radius, spacing, safeFootRadius);
    }

    /**
     * A cube search of half-size maxRadius is followed by an exact sphere test against the nearest
     * point of each hitbox. stunnedTargets keeps each target to one stun per cast, and zero stun
     * ticks skips the whole pass.
     */
    private static void stunAura(ServerLevel level, LivingEntity caster, CastState state) {
        if (state.stunTicks <= 0) {
            return;
        }
        AABB search = new AABB(state.origin, state.origin).m_82400_(state.maxRadius + EPSILON);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, search,
                candidate -> AwakeningTargetFilter.isValidEnemyTarget(caster, candidate))) {
            if (distanceRange(state.origin, target.m_20191_()).minimum() <= state.maxRadius + EPSILON
                    && state.stunnedTargets.add(target.m_20148_())) {
                target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), state.stunTicks, 0, false, false));
            }
        }
    }

    /**
     * The same cube-then-sphere test as the stun. The damage source names the caster as both
     * direct and causing entity, and the precomputed state damage is dealt through
     * JJKURDamageHelper.
     */
    private static void hitAllInSphere(ServerLevel level, LivingEntity caster, CastState state) {
        double radius = state.maxRadius;
        AABB search = new AABB(state.origin.f_82479_ - radius, state.origin.f_82480_ - radius,
                state.origin.f_82481_ - radius, state.origin.f_82479_ + radius,
                state.origin.f_82480_ + radius, state.origin.f_82481_ + radius).m_82400_(EPSILON);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, search,
                candidate -> AwakeningTargetFilter.isValidEnemyTarget(caster, candidate))) {
            UUID targetId = target.m_20148_();
            if (state.damagedTargets.contains(targetId)) {
                continue;
            }
            DistanceRange targetRange = distanceRange(state.origin, target.m_20191_());
            if (targetRange.minimum() <= state.maxRadius + EPSILON && state.damagedTargets.add(targetId)) {
                JJKURDamageHelper.dealDamage(target, new DamageSource(
                        level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE_CURSE), caster, caster),
                        state.damage, caster, ABILITY_ID);
            }
        }
    }

    /**
     * Splits every debris piece that is still present, unsplit and unreleased. The quieter,
     * higher-pitched slash plays only if at least one piece actually reports split afterwards.
     */
    private static void splitAllHovering(ServerLevel level, CastState state, long now) {
        boolean cutThisTick = false;
        for (ModuleYujiDebrisEntity debris : state.hovering) {
            if (!debris.m_213877_() && !debris.isSplit() && !debris.hasReleased()) {
                debris.split(now, state.origin);
                cutThisTick |= debris.isSplit();
            }
        }
        if (cutThisTick) {
            level.m_6263_(null, state.origin.f_82479_, state.origin.f_82480_, state.origin.f_82481_,
                    JujutsucraftaddonModSounds.SLASH2.get(), SoundSource.PLAYERS, 0.35F, 1.6F);
        }
    }

    /**
     * Emits on every other tick of the first EXPANSION_TICKS ticks after the foot plant; with 10
     * that means elapsed 20, 22, 24, 26 and 28. At most 24 debris pieces emit per tick.
     */
    private static void tickLiftParticles(ServerLevel level, CastState state, long elapsed) {
        long age = elapsed - FOOT_PLANT_TICK;
        if (age < 0L || age >= EXPANSION_TICKS || age % 2L != 0L) {
            return;
        }
        int emitted = 0;
        for (ModuleYujiDebrisEntity debris : state.hovering) {
            if (debris.m_213877_() || debris.hasReleased()) {
                continue;
            }
            if (emitted >= 24) {
                break;
            }
            ModuleYujiParticleBudget.send(level,
                    new BlockParticleOption(ParticleTypes.f_123794_, debris.getBlockState()),
                    debris.m_20185_(), debris.m_20186_(), debris.m_20189_(), 1,
                    0.25D, 0.05D, 0.25D, 0.03D);
            emitted++;
        }
    }

    /**
     * Returns the distance from the origin to the nearest point of the box, which is 0 if the
     * origin is inside, and to its farthest corner. For origin (0,0,0) and a box spanning x 3..4,
     * y -1..1, z -1..1, the nearest distance is 3 and the farthest is sqrt(16+1+1), about 4.24.
     */
    private static DistanceRange distanceRange(Vec3 origin, AABB bounds) {
        double nearX = axisDistance(origin.f_82479_, bounds.f_82288_, bounds.f_82291_);
        double nearY = axisDistance(origin.f_82480_, bounds.f_82289_, bounds.f_82292_);
        double nearZ = axisDistance(origin.f_82481_, bounds.f_82290_, bounds.f_82293_);
        double farX = Math.max(Math.abs(origin.f_82479_ - bounds.f_82288_), Math.abs(origin.f_82479_ - bounds.f_82291_));
        double farY = Math.max(Math.abs(origin.f_82480_ - bounds.f_82289_), Math.abs(origin.f_82480_ - bounds.f_82292_));
        double farZ = Math.max(Math.abs(origin.f_82481_ - bounds.f_82290_), Math.abs(origin.f_82481_ - bounds.f_82293_));
        return new DistanceRange(
                Math.sqrt(nearX * nearX + nearY * nearY + nearZ * nearZ),
                Math.sqrt(farX * farX + farY * farY + farZ * farZ));
    }

    /**
     * Gap from the coordinate to the interval on one axis, or 0 when the coordinate lies inside
     * it.
     */
    private static double axisDistance(double coordinate, double minimum, double maximum) {
        if (coordinate < minimum) {
            return minimum - coordinate;
        }
        if (coordinate > maximum) {
            return coordinate - maximum;
        }
        return 0.0D;
    }

    /**
     * Does nothing before release and after processCutGrid drops the grid. Otherwise it prepares
     * up to 2,400 columns per tick until the grid reports prepared.
     */
    private static void prepareCutGrid(CastState state) {
        if (state.cutPositions == null) {
            return;
        }
        int preparedThisTick = 0;
        while (!state.cutPositions.isPrepared() && preparedThisTick < MAX_PREPARE_COLUMNS_PER_TICK) {
            state.cutPositions.prepareNextColumn();
            preparedThisTick++;
        }
    }

    /**
     * Returns true when no cutting remains. With the block-changing game rule off, the grid is
     * dropped and cutting counts as done. Positions inside the safe foot radius and in unloaded
     * chunks are consumed without any change. Completion also waits for the hovering list to be
     * emptied at collapse.
     */
    private static boolean processCutGrid(ServerLevel level, CastState state) {
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) {
            state.cutPositions = null;
            return true;
        }
        if (state.cutPositions == null) {
            return true;
        }
        long workStarted = System.nanoTime();
        // No cutting is done until preparation has finished, so positions are only polled from a
        // complete grid.
        if (!state.cutPositions.isPrepared()) {
            return false;
        }
        int removedThisTick = 0;
        int inspectedThisTick = 0;
        while (!state.cutPositions.isComplete() && removedThisTick < MAX_BLOCK_REMOVALS_PER_TICK
                && inspectedThisTick < MAX_BLOCK_CANDIDATES_PER_TICK
                && System.nanoTime() - workStarted < BLOCK_WORK_NANOS_PER_TICK) {
            ModuleYujiCutGrid.Position candidate = state.cutPositions.poll();
            inspectedThisTick++;
            if (!state.cutPositions.isOutsideSafeFoot(candidate)) {
                continue;
            }
            BlockPos pos = state.gridCenter.m_7918_(candidate.x(), candidate.y(), candidate.z());
            // The shift by 4 turns block coordinates into chunk coordinates; x = -17 gives chunk
            // -2. The check avoids loading chunks just to cut air.
            if (!level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                continue;
            }
            BlockState blockState = level.m_8055_(pos);
            if (tryRemoveBlock(level, pos, blockState)) {
                removedThisTick++;
            }
        }
        return state.cutPositions.isComplete() && state.hovering.isEmpty();
    }

    /**
     * Skips air, two specific block types, anything holding a fluid, blocks with a block entity,
     * and protected regions. Flag 18 is 2 plus 16: clients are updated but neighbours get no shape
     * update, which keeps mass removal cheap.
     */
    private static boolean tryRemoveBlock(ServerLevel level, BlockPos pos, BlockState blockState) {
        if (blockState.m_60795_() || blockState.m_60713_(Blocks.f_50752_) || blockState.m_60713_(Blocks.f_50375_)
                || !blockState.m_60819_().m_76178_() || blockState.m_155947_()
                || ProtectedRegionRegistry.isProtected(level, pos)) {
            return false;
        }
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
    }

    /**
     * Skipped when the block-changing game rule is off or maxLift is 0. The start tick is the
     * seed, so candidate order is fixed per cast, and lift timing starts at the foot-plant tick.
     */
    private static void liftBlocks(ServerLevel level, LivingEntity caster, CastState state) {
        if (!level.m_46469_().m_46207_(GameRules.f_46132_) || state.maxLift == 0) {
            return;
        }
        liftDebris(level, caster, state.gridCenter, state.liftRadius, state.safeFootRadius,
                state.startedAt, state.maxLift, state.liftSpeed, state.startedAt + FOOT_PLANT_TICK,
                state.liftHeightMin, state.liftHeightMax, state.hovering);
    }

    /**
     * Picks columns from a seeded candidate list, limited by a per-ring quota and a minimum
     * spacing to columns already chosen. It stops once the hovering list holds maxLift entries,
     * counting any it already had. liftedPerRing has four slots, so ring indices must be 0..3.
     */
    public static void liftDebris(ServerLevel level, LivingEntity owner, BlockPos gridCenter, double liftRadius,
            double safeFootRadius, long seed, int maxLift, double liftSpeed, long liftStartedAt,
            double liftHeightMin, double liftHeightMax, List<ModuleYujiDebrisEntity> hovering) {
        List<ModuleYujiDebrisMath.LiftCandidate> candidates = ModuleYujiDebrisMath.liftCandidates(liftRadius, safeFootRadius, seed);
        int[] liftedPerRing = new int[4];
        List<BlockPos> selected = new ArrayList<>();
        for (ModuleYujiDebrisMath.LiftCandidate lift : candidates) {
            if (liftedPerRing[lift.ring()] >= ModuleYujiDebrisMath.liftQuota(maxLift, lift.ring())) {
                continue;
            }
            BlockPos candidate = new BlockPos(lift.x(), 0, lift.z());
            if (selected.stream().anyMatch(placed -> !ModuleYujiDebrisMath.liftSpaced(
                    candidate.m_123341_(), candidate.m_123343_(), placed.m_123341_(), placed.m_123343_()))) {
                continue;
            }
            int x = candidate.m_123341_();
            int z = candidate.m_123343_();
            if (hovering.size() >= maxLift) return;
            // Look up to three blocks down for the first non-empty surface in this column.
            for (int depth = 0; depth <= 3; depth++) {
                BlockPos pos = gridCenter.m_7918_(x, -depth, z);
                if (!level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) break;
                BlockState block = level.m_8055_(pos);
                // Blocks with no collision shape, such as air or plants, are skipped so the probe
                // keeps looking further down.
                if (block.m_60812_(level, pos).m_83281_()) continue;
                // The first block with collision ends the probe either way. It is lifted only if
                // it renders as a model, passes the m_60804_ check, has a full-cube shape and can
                // be removed.
                if (block.m_60799_() == RenderShape.MODEL && block.m_60804_(level, pos)
                        && Block.m_49916_(block.m_60812_(level, pos)) && tryRemoveBlock(level, pos, block)) {
                    try {
                        ModuleYujiDebrisEntity debris = ModuleYujiDebrisEntity.spawn(level, owner,
                                pos, block, liftSpeed, liftStartedAt,
                                ModuleYujiDebrisMath.targetHeight(lift.hash(), Math.hypot(x, z),
                                        liftRadius, liftHeightMin, liftHeightMax));
                        // If no entity was spawned, the removed block is put back so the lift
                        // leaves no hole behind.
                        if (debris == null) {
                            restoreLiftSource(level, pos, block);
                            break;
                        }
                        hovering.add(debris);
                        selected.add(candidate);
                        liftedPerRing[lift.ring()]++;
                    } catch (RuntimeException exception) {
                        restoreLiftSource(level, pos, block);
                        throw exception;
                    }
                }
                break;
            }
        }
    }

    /**
     * Only puts the block back if the spot is still air, so a block placed there in the meantime
     * is not overwritten. Flag 3 updates neighbours and clients.
     */
    private static void restoreLiftSource(ServerLevel level, BlockPos pos, BlockState original) {
        if (level.m_8055_(pos).m_60795_() && !level.m_7731_(pos, original, 3)) {
            JujutsucraftaddonMod.LOGGER.warn("Could not restore failed Radial Release lift at {}", pos);
        }
    }

    /**
     * Lets every remaining piece go at the given tick, then empties the list; an empty list is
     * part of processCutGrid's completion check.
     */
    private static void releaseHovering(CastState state, long now) {
        for (ModuleYujiDebrisEntity debris : state.hovering) {
            if (!debris.m_213877_()) {
                debris.release(now);
            }
        }
        state.hovering.clear();
    }

    /**
     * The foot-plant point sits at the caster's x and z, 1.02 above the floor block's y, which is
     * just over its top face. When the floor block is air, the position is returned with no
     * particles; otherwise 24 block particles burst outward on a 0.6-block ring.
     */
    private static Vec3 spawnPressureSpike(ServerLevel level, LivingEntity caster) {
        BlockPos floorPos = caster.m_20097_();
        BlockState floor = level.m_8055_(floorPos);
        Vec3 footPlant = new Vec3(caster.m_20185_(), floorPos.m_123342_() + 1.02D, caster.m_20189_());
        if (floor.m_60795_()) return footPlant;
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI * 2.0D / 24.0D;
            double dx = Math.cos(angle); double dz = Math.sin(angle);
            ModuleYujiParticleBudget.send(level, new BlockParticleOption(ParticleTypes.f_123794_, floor),
                    footPlant.f_82479_ + dx * 0.6D, footPlant.f_82480_, footPlant.f_82481_ + dz * 0.6D,
                    0, dx, 0.0D, dz, 0.18D);
        }
        return footPlant;
    }

    /**
     * Values are clamped into fixed ranges, so a configured radius of 100 becomes 64. The cut
     * radius also cannot exceed the damage radius: 60 against a radius of 48 gives 48.
     */
    private static double configuredRadius() { return Mth.m_14008_(GameChangeManager.getValue(RADIUS_KEY, 48.0D), 8.0D, 64.0D); }
    private static double configuredCutRadius(double maxRadius) {
        double cutRadius = Mth.m_14008_(GameChangeManager.getValue(CUT_RADIUS_KEY, 40.0D), 0.0D, 64.0D);
        return Math.min(cutRadius, maxRadius);
    }
    private static int configuredGridSpacing() { return Mth.m_14045_(GameChangeManager.getValueInt(GRID_SPACING_KEY, 6), 3, 10); }
    private static int configuredExpansionTicks() { return ModuleYujiRadialTimeline.clampExpansionTicks(GameChangeManager.getValueInt(EXPANSION_TICKS_KEY, EXPANSION_TICKS)); }
    private static int configuredStunTicks() { return Mth.m_14045_(GameChangeManager.getValueInt(STUN_TICKS_KEY, STUN_TICKS), 0, 120); }
    private static double configuredLiftRadius() { return Mth.m_14008_(GameChangeManager.getValue("module_yuji.cut_grid.lift_radius", 48.0D), 2.0D, 64.0D); }
    /**
     * A max lift of 0 turns lifting off entirely, and a step speed of 0 turns off the preparation
     * step.
     */
    private static int configuredMaxLift() { return Mth.m_14045_(GameChangeManager.getValueInt("module_yuji.cut_grid.max_lift", 40), 0, 96); }
    private static double configuredLiftSpeed() { return Mth.m_14008_(GameChangeManager.getValue("module_yuji.cut_grid.lift_speed", 0.35D), 0.1D, 0.8D); }
    private static double configuredLiftHeightMin() { return Mth.m_14008_(GameChangeManager.getValue("module_yuji.cut_grid.lift_height_min", 1.0D), 0.5D, 8.0D); }
    private static double configuredLiftHeightMax() { return Mth.m_14008_(GameChangeManager.getValue("module_yuji.cut_grid.lift_height_max", 6.0D), 1.0D, 12.0D); }
    private static float configuredLineHalfWidth() { return (float) Mth.m_14008_(GameChangeManager.getValue("module_yuji.cut_grid.line_half_width", 0.07D), 0.02D, 0.12D); }
    private static double configuredSafeFootRadius() { return Mth.m_14008_(GameChangeManager.getValue(SAFE_FOOT_RADIUS_KEY, SAFE_FOOT_RADIUS), 0.0D, 4.0D); }
    private static double configuredStepSpeed() { return Mth.m_14008_(GameChangeManager.getValue(STEP_SPEED_KEY, 0.075D), 0.0D, 0.2D); }

    /**
     * Scales the caster's floored attribute value, adjusted by ModuleYujiGradeAtk, by the
     * ability's damage over 10, then by the grade and rebirth factors. For example, atk 20 and
     * ability damage 15 give base 30; grade factor 0 keeps it at 30, and rebirth 3 at 0.06
     * multiplies by 1.18 for 35.4. A missing ability gives 0.
     */
    private static float calculateDamage(LivingEntity caster, int gradeTier, int rebirthLevel) {
        AbilityRegistry.Ability ability = ability(); if (ability == null) return 0.0F;
        double fullAtk = Math.max(0.0D, caster.m_21133_(Attributes.f_22281_));
        // Config values at or above 0.5 count as enabled.
        boolean atkFloorEnabled = GameChangeManager.getValue(ATK_FLOOR_ENABLED_KEY, 1.0D) >= 0.5D;
        double atk = ModuleYujiGradeAtk.effectiveAtk(fullAtk, gradeTier, atkFloorEnabled);
        double gradeMult = Mth.m_14008_(GameChangeManager.getValue(DAMAGE_PER_GRADE_KEY, 0.0D), 0.0D, 1.0D);
        double rebirthMult = Mth.m_14008_(GameChangeManager.getValue(DAMAGE_PER_REBIRTH_KEY, 0.060D), 0.0D, 1.0D);
        double base = atk * ability.vanillaDamage() / 10.0D;
        return (float) Math.max(0.0D, base * (1.0D + gradeMult * gradeTier) * (1.0D + rebirthMult * rebirthLevel));
    }

    private static AbilityRegistry.Ability ability() { return AbilityRegistry.find(ABILITY_ID); }

    /**
     * Runs at most once per cast because of the flag. It is called both at 67 ticks and from
     * finishCast, so casts cancelled early still go on cooldown.
     */
    private static void applyEndCooldown(CastState s) {
        if (s.cooldownApplied) return;
        s.cooldownApplied = true;
        s.caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                configuredCooldownTicks(), 0, false, false));
    }
    /**
     * The single teardown path. Removing the entry first makes repeated or nested calls no-ops. It
     * applies the cooldown, releases the lock, discards the net, lets any still-hovering debris
     * fall at its own level's time, and stops the animation for an online player with this UUID.
     */
    private static void finishCast(UUID id) {
        CastState state = ACTIVE_CASTS.remove(id);
        if (state == null) return;
        applyEndCooldown(state);
        if (state.casterLock != null) state.casterLock.release();
        if (state.net != null) state.net.m_146870_();
        state.damagedTargets.clear(); state.stunnedTargets.clear(); state.cutPositions = null;
        for (ModuleYujiDebrisEntity debris : state.hovering) {
            if (!debris.m_213877_()) debris.release(debris.m_9236_().m_46467_());
        }
        state.hovering.clear();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Mob UUIDs are not in the player list, so for mobs no animation stop is sent.
        ServerPlayer caster = server == null ? null : server.m_6846_().m_11259_(id);
        if (caster != null) {
            try {
                ModuleYujiRadialAnimationPacket.stop(caster, state.startedAt);
            } catch (RuntimeException exception) {
                JujutsucraftaddonMod.LOGGER.warn("Could not stop Radial Release animation for {}", id, exception);
            }
        }
    }
    /**
     * Fires for any living entity that dies on the server side, so mob casts are cleaned up here
     * too.
     */
    @SubscribeEvent public static void onPlayerDeath(LivingDeathEvent event) { if (!event.getEntity().m_9236_().m_5776_()) finishCast(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) { finishCast(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { finishCast(event.getEntity().m_20148_()); }
    /**
     * The iterator of a ConcurrentHashMap's key set tolerates the removals finishCast makes during
     * the loop.
     */
    @SubscribeEvent public static void onServerStopping(ServerStoppingEvent event) { for (UUID id : ACTIVE_CASTS.keySet()) finishCast(id); }

    /**
     * Per-cast settings fixed at start, plus mutable progress flags and collections updated by the
     * tick. Released, netStarted and cutting only ever turn from false to true.
     */
    private static final class CastState {
        private LivingEntity caster;
        private boolean cooldownApplied;
        private ModuleYujiCasterLock casterLock;
        /**
         * Self-lock settings are read when the state is built; the amplifier is rounded and
         * clamped to 4..9.
         */
        private final boolean selfLockEnabled = GameChangeManager.getValue(
                "module_yuji.cut_grid.self_lock_enabled", 1.0D) >= 0.5D;
        private final int selfLockAmplifier = Mth.m_14045_((int) Math.round(
                GameChangeManager.getValue("module_yuji.cut_grid.self_lock_amplifier", 4.0D)), 4, 9);
        private final ResourceKey<Level> dimension; private final long startedAt; private final int preparationTicks;
        private final double maxRadius; private final double cutRadius; private final int gridSpacing;
        private final int expansionTicks; private final int stunTicks;
        private final double liftRadius; private final int maxLift; private final double liftSpeed;
        private final double liftHeightMin; private final double liftHeightMax;
        private final float lineHalfWidth;
        private final double safeFootRadius; private final double stepSpeed;
        private final int gradeTier;
        private final int rebirthLevel; private final float damage; private final Set<UUID> damagedTargets = new HashSet<>();
        private final Set<UUID> stunnedTargets = new HashSet<>();
        /**
         * Long.MIN_VALUE means the first tick is never mistaken for an already processed one. The
         * origin stays at zero until release sets it.
         */
        private long lastProcessedTick = Long.MIN_VALUE; private boolean released; private Vec3 origin = Vec3.f_82478_;
        private ModuleYujiCutGrid cutPositions; private long lastAuraParticleTick = Long.MIN_VALUE; private ModuleYujiVisualEntity net;
        /**
         * Placeholder until release; grid offsets are only turned into world positions after it is
         * set.
         */
        private boolean netStarted; private boolean cutting; private BlockPos gridCenter = BlockPos.f_121853_;
        /**
         * Debris currently hovering, filled by liftDebris and emptied at collapse or teardown.
         */
        private final List<ModuleYujiDebrisEntity> hovering = new ArrayList<>();

        private CastState(ResourceKey<Level> dimension, long startedAt, int preparationTicks, double maxRadius,
                double cutRadius, int gridSpacing, int expansionTicks, int stunTicks,
                double liftRadius, int maxLift, double liftSpeed, double liftHeightMin, double liftHeightMax,
                float lineHalfWidth, double safeFootRadius,
                double stepSpeed, int gradeTier, int rebirthLevel, float damage) {
            this.dimension = dimension; this.startedAt = startedAt; this.preparationTicks = preparationTicks;
            this.maxRadius = maxRadius; this.cutRadius = cutRadius; this.gridSpacing = gridSpacing;
            this.expansionTicks = expansionTicks; this.stunTicks = stunTicks;
            this.liftRadius = liftRadius; this.maxLift = maxLift; this.liftSpeed = liftSpeed;
            this.liftHeightMin = liftHeightMin; this.liftHeightMax = liftHeightMax;
            this.lineHalfWidth = lineHalfWidth;
            this.safeFootRadius = safeFootRadius; this.stepSpeed = stepSpeed;
            this.gradeTier = gradeTier; this.rebirthLevel = rebirthLevel; this.damage = damage;
        }
    }

    /**
     * Nearest and farthest distance from a point to a box; only the nearest is used by the sphere
     * tests.
     */
    private record DistanceRange(double minimum, double maximum) {}
}
