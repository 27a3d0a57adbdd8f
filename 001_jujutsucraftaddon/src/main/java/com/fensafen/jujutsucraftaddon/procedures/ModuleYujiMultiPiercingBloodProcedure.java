/*
 * Runs a charged blood-needle cast for players and mobs: a charge phase while the key is held, a
 * short release-ball phase, then either a fan of homing needle entities or a hand-off to a
 * ModuleYujiHomingSwarm. Each caster has at most one CastState in ACTIVE_CASTS, keyed by UUID.
 * start reserves entity capacity, a caster lock and an arm visual; tickCast, reached from the
 * player tick event or tickFromMob, advances charge, firing, splits and merges; finishCast tears
 * it all down. Needle entities call back through lookupNeedleCast and NeedleCastAccess, which
 * recheck cast, dimension, index and entity on every use. Needles still dissolving after a cast
 * ends are tracked in DISSOLVING_CASTS until the last one reports removal, which frees the cast's
 * entity lease.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiBloodDamageBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiCasterLock;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiGradeAtk;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiPiercingOrbMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.SorcererGradeUtil;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiMultiPiercingBloodProcedure {
	/**
	 * Used as the AbilityRegistry key, as the key for GameChangeManager multipliers, and as the
	 * ability tag passed to ModuleYujiBloodDamageBudget.deal.
	 */
	public static final String ABILITY_ID = "yuji_multi_piercing_blood";
	/**
	 * The selected curse technique that isChargeStillValid requires for the stream variant; the
	 * swarm variant requires 32 instead.
	 */
	public static final int SLOT = 31;
	/**
	 * Upper clamp for both streamCountMin and streamCountMax in CastState.
	 */
	private static final int MAX_PATHS = 24;
	/**
	 * Used twice in acquireTargets: the box is inflated by this radius, and the squared-distance
	 * test then trims the box corners to a sphere.
	 */
	private static final double SEARCH_RANGE = 28.0D;
	/**
	 * GameChangeManager keys for the flight parameters; the configured* helpers below clamp each
	 * value to a fixed range.
	 */
	private static final String LAUNCH_SPEED_KEY = "module_yuji.multi_piercing_blood.stream_speed";
	private static final String CRUISE_SPEED_KEY = "module_yuji.multi_piercing_blood.homing_speed";
	private static final String STRAIGHT_TICKS_KEY = "module_yuji.multi_piercing_blood.straight_ticks";
	private static final String FLIGHT_TICKS_KEY = "module_yuji.multi_piercing_blood.flight_ticks";
	private static final String TURN_DEGREES_KEY = "module_yuji.multi_piercing_blood.homing_turn_degrees";
	/**
	 * Damage type used to build the DamageSource for every needle contact in hitContactTarget.
	 */
	private static final ResourceKey<DamageType> DAMAGE_CURSE = ResourceKey.m_135785_(Registries.f_268580_,
			new ResourceLocation("jujutsucraft", "damage_curse"));
	/**
	 * One live cast per caster. Code compares ACTIVE_CASTS.get(id) == state by identity after any
	 * step that can end the cast (needle steps, spawns) to detect that the cast was finished or
	 * replaced midway.
	 */
	private static final Map<UUID, CastState> ACTIVE_CASTS = new ConcurrentHashMap<>();
	/**
	 * Keyed by cast id rather than caster id, so leftover needles of an ended cast never collide
	 * with a new cast by the same caster.
	 */
	private static final Map<UUID, DissolveLease> DISSOLVING_CASTS = new ConcurrentHashMap<>();
	/**
	 * emitContactParticle checks by identity whether this constant was passed and swaps in a copy
	 * whose size is scaled by the cast's visualIntensity.
	 */
	private static final net.minecraft.core.particles.DustParticleOptions BLOOD_DUST = new net.minecraft.core.particles.DustParticleOptions(
			new org.joml.Vector3f(0.3529412f, 0.031372549f, 0.062745098f), 0.65f);
	/**
	 * AbilityRegistry ids whose cooldowns apply to mob casts through mobCooldownTicks.
	 */
	private static final String MOB_STREAMS_COOLDOWN_ID = "module_yuji_npc_homing_streams";
	private static final String MOB_SWARM_COOLDOWN_ID = "module_yuji_npc_homing_swarm";

	/**
	 * Logging is on by default (1.0) and only an exact configured value of 1.0 keeps it on.
	 */
	public static boolean debugEnabled() {
		return GameChangeManager.getValue("module_yuji.multi_piercing_blood.debug_log", 1.0D) == 1.0D;
	}

	/**
	 * Messages use the logger's {} placeholders filled from arguments; nothing is written unless
	 * debugEnabled().
	 */
	public static void debugLog(String message, Object... arguments) {
		if (debugEnabled())
			JujutsucraftaddonMod.LOGGER.info("[BloodNeedle] " + message, arguments);
	}

	private ModuleYujiMultiPiercingBloodProcedure() {
	}

	/**
	 * Marks a player's charging cast for release. Casts that are unknown or already fired are
	 * ignored. PRESS_Z is cleared in persistent data so tickCast's own polling also sees the key
	 * as up, and firstKeyUp is recorded only the first time (it stays -1 until then).
	 */
	public static void onKeyRelease(ServerPlayer caster) {
		var state = ACTIVE_CASTS.get(caster.m_20148_());
		if (state == null || state.fired) {
			return;
		}

		var elapsed = caster.m_9236_().m_46467_() - state.startedAt;
		caster.getPersistentData().m_128379_("PRESS_Z", false);
		if (state.firstKeyUp < 0L) {
			state.firstKeyUp = elapsed;
		}
		state.releaseRequested = true;
		// Logs only on a transition from pressed or unknown to released, the same change-only rule
		// tickCast uses.
		if (state.previousPress == null || state.previousPress.booleanValue()) {
			debugLog("charge-tick cast={} tick={} elapsed={} PRESS_Z={}", state.castId, caster.m_9236_().m_46467_(),
					elapsed, false);
			state.previousPress = false;
		}
	}

	/**
	 * Registered CE cost times the configured multiplier, floored at 0; 0 when the ability is not
	 * registered.
	 */
	public static double configuredCeCost() {
		var ability = ability();
		if (ability == null) {
			return 0.0D;
		}
		return Math.max(0.0D, ability.vanillaCECost() * GameChangeManager.getCECostMult(ABILITY_ID));
	}

	/**
	 * Configured base (default 60) times the charge-time multiplier, rounded and clamped to
	 * 16..120. Example: 60 × 1.5 = 90; 60 × 0.1 = 6, raised to 16. The floor matches the 16-tick
	 * minimum hold tickCast enforces before release.
	 */
	public static int configuredChargeTicks() {
		return Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue("module_yuji.multi_piercing_blood.charge_max_ticks", 60.0D)
						* GameChangeManager.getChargeTimeMult(ABILITY_ID)),
				16, 120);
	}

	/**
	 * Registered cooldown times the multiplier, rounded; 0 when the ability is missing.
	 */
	public static int configuredCooldownTicks() {
		var ability = AbilityRegistry.find(ABILITY_ID);
		return ability == null ? 0
				: Math.round(ability.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(ABILITY_ID));
	}

	public static boolean hasAbilityDefinition() {
		return ability() != null;
	}

	/**
	 * Player entry points: both go through start with mob=false; the swarm variant passes
	 * swarm=true.
	 */
	public static boolean execute(ServerPlayer caster) {
		return start(caster, false, false);
	}

	public static boolean executeSwarm(ServerPlayer caster) {
		return start(caster, true, false);
	}

	public static boolean castFromMob(Mob caster, LivingEntity target) {
		return castMob(caster, target, false);
	}

	public static boolean castSwarmFromMob(Mob caster, LivingEntity target) {
		return castMob(caster, target, true);
	}

	/**
	 * Mob casts fail when the caster or target is missing, the level's m_5776_() is true, the
	 * caster is not alive, the ability is unregistered, LogicStartProcedure refuses, or a cast is
	 * already active. The mob faces the target first so the hand origin and arm visual start aimed
	 * at it. On any exception the partial cast is removed; Errors are rethrown after cleanup,
	 * runtime exceptions are logged and reported as failure.
	 */
	private static boolean castMob(Mob caster, LivingEntity target, boolean swarm) {
		if (caster == null || target == null || caster.m_9236_().m_5776_() || !caster.m_6084_() || !hasAbilityDefinition()
				|| !LogicStartProcedure.execute(caster) || ACTIVE_CASTS.containsKey(caster.m_20148_()))
			return false;
		caster.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20191_().m_82399_());
		caster.m_5618_(caster.m_146908_());
		try {
			if (!start(caster, swarm, true))
				return false;
			// start does not know the target, so it is stored afterwards; tickFromMob reads it to
			// keep facing the target and to aim swarm salvos.
			var state = ACTIVE_CASTS.get(caster.m_20148_());
			if (state != null)
				state.mobTarget = target;
			debugLog("mob-cast caster={} target={} swarm={}", caster.m_20148_(), target.m_20148_(), swarm);
			return true;
		} catch (RuntimeException | Error exception) {
			finishCast(caster.m_20148_(), "mob-start-error");
			if (exception instanceof Error error)
				throw error;
			JujutsucraftaddonMod.LOGGER.error("[BloodNeedle] Mob cast failed", exception);
			return false;
		}
	}

	/**
	 * Mob casts are not driven by the player tick event, so mob AI must call this every tick.
	 * While charging, or while a swarm is still flying, the mob keeps facing a living target in
	 * the same level; any failure removes the cast.
	 */
	public static void tickFromMob(Mob caster) {
		var state = ACTIVE_CASTS.get(caster.m_20148_());
		if (state == null)
			return;
		try {
			var target = state.mobTarget;
			boolean targetAlive = target != null && target.m_6084_() && !target.m_213877_()
					&& target.m_9236_() == caster.m_9236_();
			if (targetAlive && (!state.fired
					|| state.swarmFlight != null && !state.swarmFlight.finished())) {
				caster.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20191_().m_82399_());
				caster.m_5618_(caster.m_146908_());
			}
			// Age is taken before tickCast runs. Salvos fire at ages 20, 40, 60 and so on (never
			// at 0). tickCast's once-per-tick guard means extra calls in the same tick do not
			// advance the cast twice.
			long ageBeforeTick = caster.m_9236_().m_46467_() - state.startedAt;
			if (targetAlive && state.swarmFlight != null && ageBeforeTick > 0L && ageBeforeTick % 20L == 0L)
				state.swarmFlight.salvoAt(target);
			tickCast(caster);
		} catch (RuntimeException | Error exception) {
			finishCast(caster.m_20148_(), "mob-tick-error");
			if (exception instanceof Error error)
				throw error;
			JujutsucraftaddonMod.LOGGER.error("[BloodNeedle] Mob cast tick failed", exception);
		}
	}

	/**
	 * True from start until finishCast, which includes the flight after firing.
	 */
	public static boolean isCasting(LivingEntity caster) {
		return ACTIVE_CASTS.containsKey(caster.m_20148_());
	}

	/**
	 * Compares against a lock duration built from the current chargeTicks, which keeps growing
	 * while the key is held, so posing lasts as long as the charge.
	 */
	public static boolean isPosing(LivingEntity caster) {
		var state = ACTIVE_CASTS.get(caster.m_20148_());
		return state != null && caster.m_9236_().m_46467_() - state.startedAt < ModuleYujiVisualMath
				.piercingLockDuration(state.chargeTicks, state.lockAfterFireTicks);
	}

	public static void cancel(LivingEntity caster) {
		finishCast(caster.m_20148_(), "removed");
	}

	/**
	 * Returns true for any swarm cast, so the caller knows the input was consumed even before the
	 * swarm exists; only a rising edge on a fired swarm triggers it.
	 */
	public static boolean controlSwarm(ServerPlayer caster, boolean risingEdge) {
		var state = ACTIVE_CASTS.get(caster.m_20148_());
		if (state == null || !state.swarm)
			return false;
		if (risingEdge && state.swarmFlight != null)
			state.swarmFlight.trigger();
		return true;
	}

	/**
	 * Builds the CastState, reserves entity capacity, registers the cast, then acquires the caster
	 * lock and spawns the arm visual, in that order. Rain mode is chosen only for player swarm
	 * casts when caster.m_6144_() is true.
	 */
	private static boolean start(LivingEntity caster, boolean swarm, boolean mob) {
		if (caster == null || caster.m_9236_().m_5776_() || !caster.m_6084_())
			return false;
		boolean swarmRain = swarm && !mob && caster.m_6144_();
		// Flight length is the rain lifetime, the swarm lifetime or configuredFlightTicks;
		// straightTicks is capped at it so the straight phase never outlasts the flight.
		int flightTicks = swarmRain ? ModuleYujiHomingSwarm.configuredRainLifetimeTicks()
				: swarm ? ModuleYujiHomingSwarm.configuredLifetimeTicks() : configuredFlightTicks();
		// Mobs use a fixed 16-tick charge. The constructor adds releaseBallTicks to the charge it
		// is given and keeps the raw value as maxChargeTicks.
		var state = new CastState(caster.m_9236_().m_46472_(), caster.m_9236_().m_46467_(),
				mob ? 16 : configuredChargeTicks(), configuredLaunchSpeed(), configuredCruiseSpeed(),
				Math.min(configuredStraightTicks(), flightTicks), flightTicks,
				Math.toRadians(configuredTurnDegrees()));
		state.caster = caster;
		state.swarm = swarm;
		state.mob = mob;
		// Mobs have no key to release, so release is requested at once; tickCast still holds them
		// for the 16-tick minimum.
		if (mob)
			state.releaseRequested = true;
		state.swarmRain = swarmRain;
		// A swarm reserves 3 slots. Streams reserve streamCountMax needles plus two more; the arm
		// visual is spawned against the same lease. Example: default max 16 reserves 18. Split
		// children later claim from this lease too.
		int reserved = swarm ? 3 : state.streamCountMax + 2;
		state.entityLease = ModuleYujiEntityBudget.reserve(caster.m_20148_(), reserved);
		// A null lease means the entity budget is exhausted; players get a text message and no
		// state is registered.
		if (state.entityLease == null) {
			debugLog("cast-rejected caster={} requested={} available={} cap={}", caster.m_20148_(), reserved,
					ModuleYujiEntityBudget.available(caster.m_20148_()), 32);
			if (caster instanceof ServerPlayer player)
				player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Too many active effects. Try again shortly."), true);
			return false;
		}
		// putIfAbsent enforces one cast per caster: if another cast won the slot, the
		// just-reserved lease is closed and this start fails.
		if (ACTIVE_CASTS.putIfAbsent(caster.m_20148_(), state) != null) {
			state.entityLease.close();
			return false;
		}
		debugLog("cast-start caster={} name={} cast={} Cmax={} lease={}", caster.m_20148_(),
				caster.m_7755_().getString(), state.castId, state.maxChargeTicks, reserved);
		// Logs reserved - 2, which for a swarm is 1.
		if (swarm)
			ModuleYujiHomingSwarm.log("cast-start cast={} count={}", state.castId, reserved - 2);
		// The swarm CE cost is read once here from the player variables capability; it is checked
		// again and spent only at fire time. Entities without the capability get 0.
		if (swarm) {
			state.swarmCeCost = caster.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.map(variables -> Math.max(0.0D, variables.PlayerSelectCurseTechniqueCost)).orElse(0.0D);
		}
		// Seeds previousPress so change-only logging has a starting value.
		state.previousPress = caster.getPersistentData().m_128471_("PRESS_Z");
		debugLog("charge-tick cast={} tick={} elapsed={} PRESS_Z={}", state.castId, state.startedAt, 0, state.previousPress);
		// Once registered, any failure goes through finishCast so lease, lock and visuals are
		// released. A null arm visual ends the cast as a normal failure; exceptions are rethrown
		// after cleanup.
		try {
			state.casterLock = new ModuleYujiCasterLock(caster, caster.m_9236_().m_46467_(),
					ModuleYujiVisualMath.piercingLockDuration(state.chargeTicks, state.lockAfterFireTicks),
					state.selfLockEnabled, state.selfLockAmplifier);
			state.casterLock.acquire(false);
			state.armVisual = ModuleYujiVisualEntity.spawnReserved((ServerLevel) caster.m_9236_(), caster,
					caster.m_20182_(), caster.m_20154_(), state.visuals ? state.visualIntensity : 0.0f,
					state.spiralDensity, state.lockAfterFireTicks, 6,
					ModuleYujiVisualMath.piercingLockDuration(state.chargeTicks, state.lockAfterFireTicks),
					net.minecraft.world.phys.Vec3.f_82478_, state.entityLease);
			if (state.armVisual == null) {
				finishCast(caster.m_20148_(), "arm-spawn-failed");
				return false;
			}
			state.armVisual.setPiercingBallTicks(state.releaseBallTicks);
			return true;
		} catch (RuntimeException | Error exception) {
			finishCast(caster.m_20148_(), "start-exception");
			throw exception;
		}
	}

	/**
	 * Acts only in the END phase and only for server players. Any Throwable ends that player's
	 * cast and is logged, not rethrown, so a fault stays within this cast.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		try {
			if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer caster))
				return;
			tickCast(caster);
		} catch (Throwable throwable) {
			if (event.player instanceof ServerPlayer caster)
				finishCast(caster.m_20148_(), "player-tick-exception");
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Multi-Piercing Blood tick failed (state removed)", throwable);
		}
	}

	/**
	 * Per-tick state machine. Order: caster validity, once-per-tick guard, arm follow, end-of-cast
	 * check, lock tick, then the charge and release-ball phases (which return early until firing),
	 * then post-fire work: lock end, cooldown, and swarm or needle flight.
	 */
	private static void tickCast(LivingEntity caster) {
		var state = ACTIVE_CASTS.get(caster.m_20148_());
		if (state == null)
			return;

		// A dead or removed caster, or one that left the cast's dimension, ends the cast.
		if (!caster.m_6084_() || caster.m_213877_() || !state.dimension.equals(caster.m_9236_().m_46472_())) {
			finishCast(caster.m_20148_(), "caster-invalid");
			return;
		}

		long elapsed = caster.m_9236_().m_46467_() - state.startedAt;
		// Processes each game tick once even if a mob is ticked through tickFromMob more than once
		// per tick.
		if (state.lastProcessedTick == caster.m_9236_().m_46467_())
			return;
		state.lastProcessedTick = caster.m_9236_().m_46467_();
		// Resets the per-tick particle budget and the contact-sound counter for this tick.
		state.beginFeedbackTick(caster.m_9236_().m_46467_());
		// Negative elapsed means the level's tick counter is now below startedAt; the cast ends
		// instead of working with negative ages.
		if (elapsed < 0L) {
			finishCast(caster.m_20148_(), "clock-reversed");
			return;
		}

		if (state.armVisual != null)
			state.armVisual.m_6034_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_());
		// Ends only when both the flight window and the post-fire lock have run out, both measured
		// from the current chargeTicks.
		if (state.fired
				&& elapsed >= ModuleYujiVisualMath.piercingDuration(state.chargeTicks, state.flightTicks)
				&& elapsed >= ModuleYujiVisualMath.piercingLockDuration(state.chargeTicks, state.lockAfterFireTicks)) {
			finishCast(caster.m_20148_(), "duration-end");
			return;
		}
		state.casterLock.tick();

		if (!state.fired) {
			// Players must keep the module active and the right technique selected; non-players
			// fail only when stunned.
			if (!isChargeStillValid(caster, state)) {
				finishCast(caster.m_20148_(), "charge-invalid");
				return;
			}

			// Charge phase: PRESS_Z is polled each tick until the release ball starts.
			if (!state.releaseBallStarted) {
				boolean pressed = caster.getPersistentData().m_128471_("PRESS_Z");
				if (state.previousPress == null || state.previousPress.booleanValue() != pressed) {
					debugLog("charge-tick cast={} tick={} elapsed={} PRESS_Z={}", state.castId, caster.m_9236_().m_46467_(), elapsed, pressed);
					state.previousPress = pressed;
				}
				if (!pressed && state.firstKeyUp < 0L)
					state.firstKeyUp = elapsed;
				// Sticky: once any tick saw the key up, release stays requested even if the key is
				// pressed again.
				state.releaseRequested |= !pressed;
				// Full-charge sound plays once, on the first tick elapsed reaches maxChargeTicks.
				if (elapsed >= state.maxChargeTicks && !state.fullSignalled) {
					state.fullSignalled = true;
					bloodSound((ServerLevel) caster.m_9236_(), caster.m_20182_(), "critical", 0.6f, 1.35f);
				}
				// Charging continues until at least 16 ticks have passed and release is requested.
				// chargeTicks is pushed ahead each tick so the fire time and lock end stay in the
				// future. Example: maxCharge 60, ball 6, elapsed 30 gives 96.
				if (elapsed < 16L || !state.releaseRequested) {
					state.chargeTicks = (int) elapsed + state.maxChargeTicks + state.releaseBallTicks;
					// Past full charge, the lock is replaced every 10 ticks (at 60, 70, ...) with
					// a fresh one sized from maxCharge plus ball, so holding the key keeps the
					// caster locked without the old lock running out.
					if (elapsed >= state.maxChargeTicks && elapsed % 10L == 0L) {
						state.casterLock.release();
						state.casterLock = new ModuleYujiCasterLock(caster, caster.m_9236_().m_46467_(),
								ModuleYujiVisualMath.piercingLockDuration(state.maxChargeTicks + state.releaseBallTicks, state.lockAfterFireTicks),
								state.selfLockEnabled, state.selfLockAmplifier);
						state.casterLock.acquire(false);
					}
					updateConvergenceVisual((ServerLevel) caster.m_9236_(), caster, state, (int) elapsed);
					return;
				}
				debugLog("charge-release elapsed={} reason={} firstKeyUp={} cast={}", elapsed, state.releaseRequested ? "key-up" : "max-charge", state.firstKeyUp, state.castId);
				// Holding past full charge gives the full ratio and no more; mobs always get ratio
				// 1.
				int heldTicks = (int) Math.min(elapsed, state.maxChargeTicks);
				updateConvergenceVisual((ServerLevel) caster.m_9236_(), caster, state, (int) elapsed);
				debugLog("clap start cast={} held={} ticks={}", state.castId, heldTicks, state.releaseBallTicks);
				state.chargeRatio = state.mob ? 1.0D
						: ModuleYujiVisualMath.piercingChargeRatio(heldTicks, state.maxChargeTicks);
				// Fixes the fire time. Example: released at elapsed 40 with a 6-tick ball, firing
				// happens when elapsed reaches 46.
				state.chargeTicks = (int) elapsed + state.releaseBallTicks;
				state.releaseBallStarted = true;
				debugLog("release-ball start cast={} held={} ticks={} fireAt={}", state.castId, heldTicks, state.releaseBallTicks, state.startedAt + state.chargeTicks);
				// Preliminary count from charge alone; fire recomputes it with the number of
				// targets found.
				state.streamCount = ModuleYujiVisualMath.piercingStreamCount(state.chargeRatio, state.streamCountMin, state.streamCountMax);
				// The new lock starts counting now, so its duration is the full lock span minus
				// the ticks already elapsed.
				state.casterLock.release();
				state.casterLock = new ModuleYujiCasterLock(caster, caster.m_9236_().m_46467_(),
						ModuleYujiVisualMath.piercingLockDuration(state.chargeTicks, state.lockAfterFireTicks) - (int) elapsed,
						state.selfLockEnabled, state.selfLockAmplifier);
				state.casterLock.acquire(false);
				updateArmCharge(state, (int) elapsed);
			}
			// Recomputed every tick of the ball phase from the hand pose, so the fire origin
			// follows the caster's movement.
			state.releaseBallPosition = handOrigin(caster);
			// Fires on the tick elapsed reaches chargeTicks; before that only the ball particles
			// are drawn.
			if (elapsed >= state.chargeTicks) {
				bloodSound((ServerLevel) caster.m_9236_(), state.releaseBallPosition, "clap", 0.7f, 1.0f);
				debugLog("fire cast={} position={}", state.castId, state.releaseBallPosition);
				// Swarm: players whose m_7500_() is false must still hold swarmCeCost at fire
				// time, and a missing capability ends the cast. CE is spent only after the swarm
				// accepts its source, so a rejected fire costs nothing.
				if (state.swarm) {
					if (caster instanceof ServerPlayer player) {
						var variables = player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
						if (variables == null || (!player.m_7500_() && variables.PlayerCursePower < state.swarmCeCost)) {
							finishCast(caster.m_20148_(), "swarm-ce-unavailable");
							return;
						}
					}
					// The supplier lets the swarm check that its cast is still the live entry for
					// this caster.
					state.swarmFlight = new ModuleYujiHomingSwarm(caster, state.castId, state.entityLease, state.feedback,
							fullSingleTargetDamage(caster, state), state.playerDamageCap, state.visuals, state.visualIntensity,
							() -> ACTIVE_CASTS.get(caster.m_20148_()) == state);
					if (state.swarmRain)
						state.swarmFlight.configureRain();
					// A cast whose maxChargeTicks is 16, which covers every mob and any player
					// whose configured charge clamps to 16, counts as fully charged.
					state.swarmFlight.configureCharge(state.maxChargeTicks == 16 ? 1.0D : state.chargeRatio);
					if (!state.swarmFlight.fire(state.releaseBallPosition)) {
						finishCast(caster.m_20148_(), "swarm-source-rejected");
						return;
					}
					if (caster instanceof ServerPlayer player && !player.m_7500_())
						JJKURCEMath.safeSpendJJC(player, state.swarmCeCost);
					state.fired = true;
				} else fire((ServerLevel) caster.m_9236_(), caster, state);
			} else {
				emitReleaseBallParticles((ServerLevel) caster.m_9236_(), state, state.releaseBallPosition);
				return;
			}
		}

		// Post-fire: when the lock ends the arm visual is removed. Streams get their cooldown
		// here, while a swarm gets it in finishCast; applyEndCooldown runs once per cast either
		// way.
		boolean lockEnded = elapsed >= ModuleYujiVisualMath.piercingLockDuration(state.chargeTicks, state.lockAfterFireTicks);
		if (lockEnded && state.armVisual != null && !state.armVisual.m_213877_())
			state.armVisual.m_146870_();
		if (lockEnded && !state.swarm)
			applyEndCooldown(state);
		// Swarm casts end only when the lock is over, the swarm reports finished, and no needles
		// remain.
		if (state.swarmFlight != null) {
			state.swarmFlight.tick();
			if (lockEnded && state.swarmFlight.finished() && state.needles.isEmpty())
				finishCast(caster.m_20148_(), "swarm-ended");
			return;
		}
		// Stream casts end once the lock is over and needleRemoved has emptied the needle map.
		if (lockEnded && state.needles.isEmpty()) {
			finishCast(caster.m_20148_(), "needles-ended");
			return;
		}
		// Ticks since release. Outside 0..flightTicks-1 the cast does no flight work; needles
		// handle their own lifetimes and the end check above closes the cast.
		int flightAge = (int) (elapsed - state.chargeTicks);
		if (flightAge < 0)
			return;
		if (flightAge >= state.flightTicks)
			return;
		// Muzzle blood for the first 6 flight ticks; count is 3 + round(3 × ratio). Example: ratio
		// 0.5 gives 3 + 2 = 5.
		if (!lockEnded && flightAge < 6)
			emitBloodParticles((ServerLevel) caster.m_9236_(), state, handOrigin(caster),
					caster.m_20154_().m_82490_(0.12D), 3 + (int) Math.round(3.0D * state.chargeRatio), true);
		// Every 4th flight tick one sound plays at the lowest-index needle still in phase 0; the
		// map is a TreeMap, so iteration follows index order.
		if (flightAge % 4 == 0)
			for (var id : state.needles.values()) {
				var candidate = ((ServerLevel) caster.m_9236_()).m_8791_(id);
				if (candidate instanceof ModuleYujiBloodNeedleEntity needle && !needle.m_213877_()
						&& needle.getPhase() == 0) {
					((ServerLevel) caster.m_9236_()).m_5594_(null, needle.m_20183_(),
							net.minecraft.sounds.SoundEvents.f_11687_, net.minecraft.sounds.SoundSource.PLAYERS, 0.12f, 1.9f);
					break;
				}
			}
		tickFlightSplit((ServerLevel) caster.m_9236_(), caster, state, flightAge);
	}

	/**
	 * Steps every needle, then does at most one merge or one split for the cast this tick.
	 */
	private static void tickFlightSplit(ServerLevel level, LivingEntity caster, CastState state, int age) {
		refreshMergeIntent(level, caster, state);
		// Iterates a copy because a needle step can remove entries through needleRemoved; stops if
		// that step ended or replaced the cast.
		for (var entry : List.copyOf(state.needles.entrySet())) {
			var candidate = level.m_8791_(entry.getValue());
			if (candidate instanceof ModuleYujiBloodNeedleEntity needle && !needle.m_213877_())
				needle.simulateFlightStep(lookupNeedleCast(level, caster.m_20148_(), state.castId, entry.getKey(), entry.getValue()), age);
			if (ACTIVE_CASTS.get(caster.m_20148_()) != state)
				return;
		}
		// Same cap formula as the charge-phase stream count.
		int cap = ModuleYujiVisualMath.piercingStreamCount(state.chargeRatio, state.streamCountMin, state.streamCountMax);
		// Live phase-0 needles, ordered by last split time then stream index, so the
		// earliest-split needle is always the parent in merges and splits.
		var live = state.needles.values().stream().map(level::m_8791_)
				.filter(candidate -> candidate instanceof ModuleYujiBloodNeedleEntity needle && !needle.m_213877_()
						&& needle.getPhase() == 0)
				.map(ModuleYujiBloodNeedleEntity.class::cast)
				.sorted(Comparator.comparingLong(ModuleYujiBloodNeedleEntity::getLastSplitAt)
						.thenComparingInt(ModuleYujiBloodNeedleEntity::getStreamIndex)).toList();
		// Merge mode: the first pair in order that is within mergeTouchDistance, in loaded chunks
		// and not separated by a block merges the later needle into the earlier one. Returns even
		// when no pair touches, so no split happens while a merge point exists.
		if (state.mergePoint != null && live.size() >= 2) {
			for (int i = 0; i < live.size(); i++)
				for (int j = i + 1; j < live.size(); j++) {
					var parent = live.get(i);
					var absorbed = live.get(j);
					if (parent.m_20280_(absorbed) >= state.mergeTouchDistance * state.mergeTouchDistance
							|| !ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, parent.m_20182_(), absorbed.m_20182_()))
						continue;
					var clip = level.m_45547_(new net.minecraft.world.level.ClipContext(parent.m_20182_(),
							absorbed.m_20182_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
							net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
					if (clip.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK)
						continue;
					state.beginFeedbackTick(level.m_46467_());
					emitBloodParticles(level, state, parent.m_20182_().m_165921_(absorbed.m_20182_(), 0.5D),
							new net.minecraft.world.phys.Vec3(0.0D, 0.08D, 0.0D), 10, false);
					parent.absorbMerged(absorbed, state.singleTargetMult, state.entityLease);
					debugLog("merge parent={} absorbed={} mult={} cast={}", parent.m_19879_(), absorbed.m_19879_(), parent.getDamageMult(), state.castId);
					return;
				}
			return;
		}
		// Split search runs at most every 5 ticks.
		if (level.m_46467_() < state.nextSplitSearchAt)
			return;
		state.nextSplitSearchAt = level.m_46467_() + 5L;
		// No split at the cap, or when the fork would not finish before the flight ends. Example:
		// flight 1200 and fork 6 stop splits from age 1194.
		if (live.size() >= cap || age + state.splitForkTicks >= state.flightTicks)
			return;
		long now = level.m_46467_();
		// Targets already chased by some needle; new branches look for enemies outside this set.
		Set<UUID> pursued = new HashSet<>();
		for (var needle : live) {
			var access = lookupNeedleCast(level, caster.m_20148_(), state.castId, needle.getStreamIndex(), needle.m_20148_());
			var target = needle.currentTarget(access);
			if (target != null)
				pursued.add(target.m_20148_());
		}
		for (var parent : live) {
			// Rhythm split: merge mode, exactly one visible enemy and a single needle that has
			// landed mergeHitsBeforeSplit hits. With one enemy in merge mode, every non-rhythm
			// split is skipped.
			boolean rhythm = state.mergeEnabled && state.singleEnemy != null && live.size() == 1
					&& parent.readyForRhythmSplit(state.singleEnemy, state.mergeHitsBeforeSplit);
			if (state.mergeEnabled && state.singleEnemy != null && !rhythm)
				continue;
			// Otherwise splitting waits on piercingSplitReady, fed with the time since the
			// parent's last split, the interval, the live count and the cap.
			if (!rhythm && !ModuleYujiVisualMath.piercingSplitReady(now, parent.getLastSplitAt(), state.splitIntervalTicks, live.size(), cap))
				continue;
			var access = lookupNeedleCast(level, caster.m_20148_(), state.castId, parent.getStreamIndex(), parent.m_20148_());
			if (access == null || !parent.canFork(now))
				continue;
			var current = parent.currentTarget(access);
			// Nearest unpursued entity the parent may acquire inside retargetRadius; ties are
			// broken by UUID so the choice does not depend on list order.
			var extra = level.m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(parent.m_20182_(), parent.m_20182_())
							.m_82400_(state.retargetRadius),
					candidate -> !pursued.contains(candidate.m_20148_())
							&& parent.canAcquireTarget(access, candidate))
					.stream().sorted(Comparator.comparingDouble((LivingEntity candidate) -> parent.m_20280_(candidate))
							.thenComparing(LivingEntity::m_20148_))
					.findFirst().orElse(null);
			// A rhythm child aims at the sole enemy even though it is already pursued.
			if (rhythm && level.m_8791_(state.singleEnemy) instanceof LivingEntity sole)
				extra = sole;
			// Splits for a rhythm, for a new target, or, when splitWithoutTarget is on, for a
			// parent with no target.
			if (rhythm || extra != null || state.splitWithoutTarget && current == null) {
				// No free capacity in the lease means no split this tick.
				var claim = state.entityLease.claim();
				if (claim == null)
					return;
				ModuleYujiBloodNeedleEntity child = null;
				try {
					child = new ModuleYujiBloodNeedleEntity(JujutsucraftaddonModEntities.MODULE_YUJI_BLOOD_NEEDLE.get(), level);
					// Indices come from a counter that starts after the fired needles, so a child
					// never reuses an index.
					int childIndex = state.nextNeedleIndex++;
					child.configure(caster.m_20148_(), state.castId, extra == null ? null : extra.m_20148_(),
							childIndex, parent.m_20182_(), parent.getFlightDirection(), state.flightSpec(),
							caster.m_19879_(), parent.getSceneEntityId(), claim);
					// The same reduced multiplier is given to the child here and to the parent in
					// beginFork.
					double mult = ModuleYujiVisualMath.piercingForkDamageMult(parent.getDamageMult());
					child.prepareForkChild(parent, mult, now, state.splitForkTicks, state.splitForkDegrees);
					// Registered before being added to the level so lookups made for it already
					// find its index.
					state.needles.put(childIndex, child.m_20148_());
					// If the spawn is refused, the parent stopped matching, or the cast was
					// replaced, the child is dissolved or discarded and no further split happens.
					if (!level.m_7967_(child) || child.m_213877_() || !access.matches(parent)
							|| ACTIVE_CASTS.get(caster.m_20148_()) != state) {
						finishRejectedNeedle(level, child, claim, "split-spawn-rejected");
						return;
					}
					// The parent veers by the negative of the child's fork angle, so the two
					// branches separate symmetrically.
					parent.beginFork(mult, now, state.splitForkTicks, -state.splitForkDegrees);
					emitForkBurst(level, state, parent);
					debugLog("split parent={} child={} mult={} cast={}", parent.m_19879_(), child.m_19879_(), mult, state.castId);
					return;
				} catch (RuntimeException | Error exception) {
					finishRejectedNeedle(level, child, claim, "split-exception");
					throw exception;
				}
			}
		}
	}

	/**
	 * Recomputes mergePoint at most once per tick and clears it first. The enemy count is
	 * rescanned every 5 ticks; singleEnemy is set only when exactly one valid, visible enemy is in
	 * range.
	 */
	private static void refreshMergeIntent(ServerLevel level, LivingEntity caster, CastState state) {
		long now = level.m_46467_();
		if (state.mergeIntentAt == now)
			return;
		state.mergeIntentAt = now;
		state.mergePoint = null;
		if (!state.mergeEnabled)
			return;
		if (now >= state.nextMergeSearchAt) {
			state.nextMergeSearchAt = now + 5L;
			var enemies = level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(state.retargetRadius),
					target -> isValidBloodTarget(caster, target) && target.m_6084_()
							&& caster.m_20280_(target) <= state.retargetRadius * state.retargetRadius
							&& ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, caster.m_146892_(), target.m_146892_())
							&& caster.m_142582_(target));
			state.singleEnemy = enemies.size() == 1 ? enemies.get(0).m_20148_() : null;
		}
		// No merging until the straight phase after release is over. Example: start 100,
		// chargeTicks 66, straight 2 allows merges from tick 168.
		if (state.singleEnemy == null || now < state.startedAt + state.chargeTicks + state.straightTicks)
			return;

		var center = net.minecraft.world.phys.Vec3.f_82478_;
		int count = 0;
		for (var id : state.needles.values()) {
			if (!(level.m_8791_(id) instanceof ModuleYujiBloodNeedleEntity needle) || needle.m_213877_()
					|| needle.getPhase() != 0)
				continue;
			// If any live needle is still in merge cooldown, there is no merge point this tick.
			if (!needle.canMerge(now, state.mergeCooldownTicks)) {
				state.mergePoint = null;
				return;
			}
			center = center.m_82549_(needle.m_20182_());
			count++;
		}
		// Centroid of the live needles. Example: needles at (0,0,0) and (2,0,0) give (1,0,0);
		// fewer than two leaves it null.
		if (count >= 2)
			state.mergePoint = center.m_82490_(1.0D / count);
	}

	private static boolean isChargeStillValid(LivingEntity caster, CastState state) {
		if (!(caster instanceof ServerPlayer)) {
			// Non-players keep charging unless stunned.
			return !caster.m_21023_(JujutsucraftModMobEffects.STUN.get());
		}
		// Players also fail when caster.m_5833_() is true, when the module is inactive, when the
		// capability is missing, or when the selected technique is not 32 for a swarm or SLOT
		// otherwise.
		return !caster.m_5833_() && ModuleYujiAbilitySystem.isModuleYujiActive(caster)
				&& caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.map(capability -> capability.PlayerSelectCurseTechnique == (state.swarm ? 32 : SLOT)).orElse(false);
	}

	/**
	 * Sets fired first so lookups made while spawning pass the not-fired check. Then it picks
	 * targets, sets the final stream count and damage budget, spawns the needles, and steps each
	 * once at age 0.
	 */
	private static void fire(ServerLevel level, LivingEntity caster, CastState state) {
		state.fired = true;
		if (state.convergenceVisual != null)
			state.convergenceVisual.m_146870_();
		bloodSound(level, caster.m_20182_(), "sword_sweep", 0.8f, 1.15f);
		bloodSound(level, caster.m_20182_(), "crush", 0.55f, 0.85f);
		List<LivingEntity> targets = acquireTargets(level, caster, state);
		// The final count depends on both the number of targets and the charge ratio.
		state.streamCount = ModuleYujiVisualMath.piercingSplitCount(targets.size(), state.chargeRatio,
				state.streamCountMin, state.streamCountMax);
		// Per-hit damage is this budget times the hitting needle's own multiplier.
		state.damageBudget = calculateDamageBudget(caster) * state.streamDamageMult;
		// Split children are numbered after the initial needles.
		state.nextNeedleIndex = state.streamCount;
		net.minecraft.world.phys.Vec3 origin = state.releaseBallPosition;
		// When the hand is in an unloaded chunk or walled off from the eyes, no needles spawn and
		// the lease is closed. The cast stays fired with no needles and ends as needles-ended once
		// the lock runs out.
		if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, caster.m_146892_(), origin)) {
			debugLog("fire-blocked caster={} cast={} reason=hand-chunk-unloaded", caster.m_20148_(), state.castId);
			state.entityLease.close();
			return;
		}
		var eyeToHand = level.m_45547_(new net.minecraft.world.level.ClipContext(caster.m_146892_(), origin,
				net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
		if (eyeToHand.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
			debugLog("fire-blocked caster={} cast={} C={} q={} streamCount={} origin={} direction={} spawned=0 ids=[] rejected=0 reason=eye-hand-block",
					caster.m_20148_(), state.castId, state.chargeTicks, state.chargeRatio, state.streamCount,
					origin, caster.m_20154_());
			state.entityLease.close();
			return;
		}
		// Falls back to the yaw-only direction, then to +Z, if the look vector is near zero.
		net.minecraft.world.phys.Vec3 look = normalizeOr(caster.m_20154_(),
				net.minecraft.world.phys.Vec3.m_82498_(0.0F, caster.m_146908_()));
		var spawnedIds = new ArrayList<Integer>();
		int rejectedSpawns = 0;
		var spec = state.flightSpec();
		try {
			// piercingTargetIndex spreads needles over the sorted targets; with no targets each
			// needle starts untargeted.
			for (int i = 0; i < state.streamCount; i++) {
				var target = targets.isEmpty() ? null
						: targets.get(ModuleYujiVisualMath.piercingTargetIndex(i, targets.size()));
				var position = origin;
				var claim = state.entityLease.claim();
				// start reserved capacity for every needle, so a missing claim is treated as an
				// error and ends the cast.
				if (claim == null)
					throw new IllegalStateException("Reserved Blood Needle capacity missing");
				ModuleYujiBloodNeedleEntity needle = null;
				try {
					needle = new ModuleYujiBloodNeedleEntity(
							JujutsucraftaddonModEntities.MODULE_YUJI_BLOOD_NEEDLE.get(), level);
					needle.configure(caster.m_20148_(), state.castId,
							target == null ? null : target.m_20148_(), i,
							position, look, spec, caster.m_19879_(), state.armVisual.m_19879_(),
							claim);
					// Initial multiplier from piercingSplitDamage with base 1, singleTargetMult
					// and the stream count.
					needle.setInitialDamageMult(ModuleYujiVisualMath.piercingSplitDamage(
							1.0D, state.singleTargetMult, state.streamCount));
					// Registered before being added to the level so the needle's own lookups pass
					// the index check.
					state.needles.put(i, needle.m_20148_());
					// Any refused spawn throws; the outer catch finishes the whole cast and the
					// finally block logs how many spawned and how many were refused.
					if (!level.m_7967_(needle) || needle.m_213877_()
							|| ACTIVE_CASTS.get(caster.m_20148_()) != state) {
						rejectedSpawns++;
						throw new IllegalStateException("Blood Needle spawn rejected");
					}
					spawnedIds.add(needle.m_19879_());
				} catch (RuntimeException | Error exception) {
					finishRejectedNeedle(level, needle, claim, "spawn-failed");
					throw exception;
				}
			}
			emitMuzzleBurst(level, state, origin, look);
			// After every needle exists, each is stepped once so all of them move on the release
			// tick.
			for (var id : List.copyOf(state.needles.values())) {
				var needle = level.m_8791_(id);
				if (!(needle instanceof ModuleYujiBloodNeedleEntity bloodNeedle))
					throw new IllegalStateException("Registered Blood Needle missing before release");
				var access = lookupNeedleCast(level, caster.m_20148_(), state.castId,
						bloodNeedle.getStreamIndex(), id);
				bloodNeedle.simulateFlightStep(access, 0);
			}
		} catch (RuntimeException | Error exception) {
			finishCast(caster.m_20148_(), "fire-exception");
			throw exception;
		} finally {
			debugLog("fire caster={} cast={} C={} q={} streamCount={} origin={} direction={} spawned={} ids={} rejected={}",
					caster.m_20148_(), state.castId, state.chargeTicks, state.chargeRatio, state.streamCount,
					origin, look, spawnedIds.size(), spawnedIds, rejectedSpawns);
		}
	}

	/**
	 * A needle that is live in the level and whose claim is still held is dissolved; otherwise the
	 * needle, if any, is discarded and the claim is closed here.
	 */
	private static void finishRejectedNeedle(ServerLevel level, ModuleYujiBloodNeedleEntity needle,
			ModuleYujiEntityBudget.Claim claim, String reason) {
		if (needle != null && !needle.m_213877_() && level.m_8791_(needle.m_20148_()) == needle && !claim.isReleased())
			needle.beginDissolve(reason);
		else {
			if (needle != null)
				needle.discardWithReason(reason);
			claim.close();
		}
	}

	/**
	 * Valid, visible targets within SEARCH_RANGE with hit budget left, nearest first; ties are
	 * broken by UUID.
	 */
	private static List<LivingEntity> acquireTargets(ServerLevel level, LivingEntity caster, CastState state) {
		double rangeSqr = SEARCH_RANGE * SEARCH_RANGE;
		var searchBox = caster.m_20191_().m_82400_(SEARCH_RANGE);
		return level
				.m_6443_(LivingEntity.class, searchBox,
						target -> isValidBloodTarget(caster, target)
								&& ModuleYujiVisualMath.piercingCanHit(state.hitCounts.getOrDefault(target.m_20148_(), 0), state.maxHitsPerTarget)
								&& caster.m_20280_(target) <= rangeSqr
							&& ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, caster.m_146892_(), target.m_146892_())
							&& caster.m_142582_(target))
				.stream().sorted(Comparator.comparingDouble((LivingEntity target) -> caster.m_20280_(target))
						.thenComparing(LivingEntity::m_20148_))
				.toList();
	}

	/**
	 * Besides the enemy and team checks, a target is rejected when either the caster or the target
	 * stands in a protected region.
	 */
	private static boolean isValidBloodTarget(LivingEntity caster, LivingEntity target) {
		return AwakeningTargetFilter.isValidEnemyTarget(caster, target)
				&& !caster.m_7307_(target) && !target.m_5833_()
				&& !com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry.isProtected(caster.m_9236_(),
						caster.m_20185_(), caster.m_20186_(), caster.m_20189_())
				&& !com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry.isProtected(target.m_9236_(),
						target.m_20185_(), target.m_20186_(), target.m_20189_());
	}

	/**
	 * Reserves hit budget first; if it is refused only a neutral particle is shown. Player targets
	 * share one per-cast damage budget, capped by playerDamageCap, across all needles. Damage is
	 * damageBudget times the needle multiplier.
	 */
	private static void hitContactTarget(ServerLevel level, LivingEntity caster, CastState state,
			LivingEntity target, net.minecraft.world.phys.Vec3 contact, double damageMult,
			ModuleYujiBloodNeedleEntity needle) {
		state.beginFeedbackTick(level.m_46467_());
		if (!ModuleYujiVisualMath.piercingReserveHit(state.hitCounts, target.m_20148_(), state.maxTargets,
				state.maxHitsPerTarget)) {
			debugLog("contact cast={} target={} confirmed=false reason=hit-budget", state.castId, target.m_20148_());
			emitNeutralContact(level, state, contact);
			return;
		}
		ModuleYujiBloodDamageBudget playerBudget = target instanceof ServerPlayer
				? state.playerBudgets.computeIfAbsent(target.m_20148_(), id -> new ModuleYujiBloodDamageBudget(target, state.playerDamageCap))
				: null;
		var result = ModuleYujiBloodDamageBudget.deal(playerBudget, target,
				new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
						.m_246971_(DAMAGE_CURSE), caster, caster),
				(float) (state.damageBudget * damageMult), caster, ABILITY_ID, true);
		// Set.add returns false after the first time, so toxic blood is applied once per target
		// per cast, even when the damage was not confirmed, as long as the target is alive.
		if (state.toxicTargets.add(target.m_20148_()) && target.m_6084_())
			ModuleYujiToxicBloodProcedure.apply(caster, target, state.castId, playerBudget);
		debugLog("contact cast={} target={} confirmed={} reason=damage-result", state.castId,
				target.m_20148_(), result.confirmedDamage());
		if (result.confirmedDamage()) {
			if (!needle.m_213877_())
				needle.confirmedHit(target.m_20148_());
			// contactSounds is reset in beginFeedbackTick, so at most two punch sounds play per
			// tick.
			if (state.contactSounds++ < 2)
				bloodSound(level, contact, "punch", 0.45f, 0.95f);
			// Configured knockback is clamped to 0..0.25 and skipped when it is zero or not
			// finite.
			double knockback = net.minecraft.util.Mth.m_14008_(
					GameChangeManager.getValue("module_yuji.multi_piercing_blood.hit_knockback", 0.12D), 0.0D, 0.25D);
			if (target.m_6084_() && Double.isFinite(knockback) && knockback > 0.0D) {
				target.m_147240_(knockback, caster.m_20185_() - target.m_20185_(),
						caster.m_20189_() - target.m_20189_());
				target.f_19864_ = true;
			}
			// round(22 × intensity) clamped to 16..28: intensity 1 gives 22, 0.5 gives 11 raised
			// to 16, 2 gives 44 lowered to 28.
			int drops = net.minecraft.util.Mth.m_14045_(Math.round(22.0f * state.visualIntensity), 16, 28);
			for (int i = 0; i < drops; i++) {
				// Drops form an evenly spaced horizontal ring; the vertical speed cycles through
				// five steps from -0.08 to 0.64 via i % 5.
				double angle = Math.PI * 2.0 * i / drops;
				var velocity = new net.minecraft.world.phys.Vec3(Math.cos(angle) * 0.85D,
						-0.08D + (i % 5) * 0.18D, Math.sin(angle) * 0.85D)
						.m_82490_(state.visualIntensity);
				// Two larger accent particles on opposite sides of the ring, at i = 0 and i =
				// drops / 2.
				if (i == 0 || i == drops / 2) {
					var accent = new net.minecraft.core.particles.DustParticleOptions(
							new org.joml.Vector3f(0.6392157f, 0.07058824f, 0.14901961f),
							1.1f * state.visualIntensity);
					state.feedback.emit(level, accent, contact, velocity.m_82490_(0.30D));
				} else {
					state.feedback.emitDrop(level, contact, velocity);
				}
			}
		} else
			emitNeutralContact(level, state, contact);
	}

	private static void emitNeutralContact(ServerLevel level, CastState state,
			net.minecraft.world.phys.Vec3 contact) {
		emitContactParticle(level, state, ParticleTypes.f_123762_, contact);
	}

	/**
	 * The contact point is pushed 0.02 off the hit face along its normal. Eight drops fan out at
	 * 45° steps around that normal, then two dust particles are added.
	 */
	private static void emitBlockContact(ServerLevel level, CastState state, net.minecraft.world.phys.BlockHitResult hit) {
		var normal = net.minecraft.world.phys.Vec3.m_82528_(hit.m_82434_().m_122436_());
		var contact = hit.m_82450_().m_82549_(normal.m_82490_(0.02));
		for (int i = 0; i < 8; i++) {
			double angle = Math.PI * i / 4.0;
			state.feedback.emitDrop(level, contact,
					normal.m_82490_(0.42).m_82520_(Math.cos(angle) * 0.3D, 0.2D, Math.sin(angle) * 0.3D)
							.m_82490_(state.visualIntensity));
		}
		for (int i = 0; i < 2; i++)
			emitContactParticle(level, state, BLOOD_DUST, contact);
	}

	/**
	 * Sounds are looked up by name in the jujutsucraft namespace; a missing sound is skipped
	 * silently.
	 */
	private static void bloodSound(ServerLevel level, net.minecraft.world.phys.Vec3 point, String name,
			float volume, float pitch) {
		var sound = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("jujutsucraft", name));
		if (sound != null)
			level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, sound,
					net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
	}

	/**
	 * Sixteen drops in a ring around the look axis, pushed forward. The side axis is look × up;
	 * for a vertical look that product is near zero, so normalizeOr falls back to +X. The loop
	 * stops as soon as the feedback budget refuses a drop.
	 */
	private static void emitMuzzleBurst(ServerLevel level, CastState state, net.minecraft.world.phys.Vec3 origin,
			net.minecraft.world.phys.Vec3 look) {
		state.beginFeedbackTick(level.m_46467_());
		var side = normalizeOr(look.m_82537_(new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D)),
				new net.minecraft.world.phys.Vec3(1.0D, 0.0D, 0.0D));
		var up = look.m_82537_(side).m_82541_();
		for (int i = 0; i < 16; i++) {
			double angle = Math.PI * i / 8.0D;
			var radial = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
			var velocity = radial.m_82490_(0.32D).m_82549_(look.m_82490_(0.42D))
					.m_82490_(state.visualIntensity);
			if (!state.feedback.emitDrop(level, origin.m_82549_(radial.m_82490_(0.12D)), velocity))
				break;
		}
	}

	/**
	 * Twelve drops alternating left and right of the flight direction; each later pair spreads
	 * wider and faster, with a small upward spread from i % 3.
	 */
	private static void emitForkBurst(ServerLevel level, CastState state, ModuleYujiBloodNeedleEntity parent) {
		state.beginFeedbackTick(level.m_46467_());
		var forward = parent.getFlightDirection();
		var side = normalizeOr(forward.m_82537_(new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D)),
				new net.minecraft.world.phys.Vec3(1.0D, 0.0D, 0.0D));
		for (int i = 0; i < 12; i++) {
			double branch = i % 2 == 0 ? -1.0D : 1.0D;
			var velocity = forward.m_82490_(0.2D + (i / 2) * 0.025D)
					.m_82549_(side.m_82490_(branch * (0.25D + (i / 2) * 0.04D)))
					.m_82520_(0.0D, 0.08D + (i % 3) * 0.04D, 0.0D).m_82490_(state.visualIntensity);
			if (!state.feedback.emitDrop(level, parent.m_20182_(), velocity))
				break;
		}
		bloodSound(level, parent.m_20182_(), "water_splash", 0.22f, 1.35f);
	}

	/**
	 * Jitter is random within ±0.015 horizontally with a fixed 0.015 lift, all scaled by
	 * visualIntensity.
	 */
	private static void emitContactParticle(ServerLevel level, CastState state,
			net.minecraft.core.particles.ParticleOptions particle, net.minecraft.world.phys.Vec3 contact) {
		state.beginFeedbackTick(level.m_46467_());
		if (particle == BLOOD_DUST)
			particle = new net.minecraft.core.particles.DustParticleOptions(BLOOD_DUST.m_252837_(),
					BLOOD_DUST.m_175813_() * state.visualIntensity);
		state.feedback.emit(level, particle, contact, new net.minecraft.world.phys.Vec3(
				(level.f_46441_.m_188500_() - 0.5D) * 0.03D, 0.015D,
				(level.f_46441_.m_188500_() - 0.5D) * 0.03D).m_82490_(state.visualIntensity));
	}

	/**
	 * Count is requested × intensity, rounded, with at least one. Example: 3 at 0.5 gives
	 * round(1.5) = 2. Forming particles are suppressed when visuals are off, and the loop stops
	 * when the budget refuses.
	 */
	private static void emitBloodParticles(ServerLevel level, CastState state, net.minecraft.world.phys.Vec3 center,
			net.minecraft.world.phys.Vec3 velocity, int requested, boolean forming) {
		state.beginFeedbackTick(level.m_46467_());
		if (!state.particles || forming && !state.visuals)
			return;
		int count = Math.max(1, Math.round(requested * state.visualIntensity));
		for (int i = 0; i < count; i++) {
			var spread = new net.minecraft.world.phys.Vec3(
					(level.f_46441_.m_188500_() - 0.5D) * 0.12D, (level.f_46441_.m_188500_() - 0.5D) * 0.12D,
					(level.f_46441_.m_188500_() - 0.5D) * 0.12D);
			var jittered = velocity.m_82549_(spread);
			if (!state.feedback.emitDrop(level, center, jittered))
				break;
		}
	}

	/**
	 * Effective attack from the attack attribute, the grade tier (players only; other entities use
	 * 0) and the floor flag, times the registered damage, floored at 0. Returns 0 when the ability
	 * is missing.
	 */
	private static float calculateDamageBudget(LivingEntity caster) {
		var ability = ability();
		if (ability == null)
			return 0.0f;
		double baseAttack = ModuleYujiGradeAtk.effectiveAtk(
				caster.m_21133_(Attributes.f_22281_),
				caster instanceof ServerPlayer player ? gradeTier(player) : 0,
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.atk_floor_enabled", 1.0D) >= 0.5D);
		return (float) Math.max(0.0D, baseAttack * ability.vanillaDamage());
	}

	private static int gradeTier(ServerPlayer caster) {
		return SorcererGradeUtil.getGradeTier(caster);
	}

	/**
	 * Same clamp (0.1..3.0) as CastState.streamDamageMult, for callers that have no cast state.
	 */
	public static float guardBaseDamage(LivingEntity caster) {
		return calculateDamageBudget(caster) * (float) net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.stream_damage_mult", 3.0D), 0.1D, 3.0D);
	}

	/**
	 * Swarm damage also folds in singleTargetMult and the ability damage multiplier. Example:
	 * budget 10, stream 3, single 4, mult 1 gives 120.
	 */
	private static float fullSingleTargetDamage(LivingEntity caster, CastState state) {
		return (float) (calculateDamageBudget(caster) * state.streamDamageMult * state.singleTargetMult
				* GameChangeManager.getDamageMult(ABILITY_ID));
	}

	/**
	 * Per charging tick: updates the arm charge, logs the orb size every 10 ticks, draws charge
	 * particles and may play the charge sound.
	 */
	private static void updateConvergenceVisual(ServerLevel level, LivingEntity caster, CastState state, int elapsed) {
		updateArmCharge(state, elapsed);
		if (elapsed % 10 == 0)
			debugLog("charge-orb size={} cast={}", ModuleYujiPiercingOrbMath.orbDiameter(
					ModuleYujiVisualMath.piercingChargeRatio(elapsed, state.maxChargeTicks)), state.castId);
		// JJK-URC-style per-tick energy gathering around the caster while charging.
		state.feedback.emitJjcCharge(caster);
		playJjcChargeSound(caster, elapsed);
	}

	/**
	 * Plays only on elapsed 16, the first tick at which release is allowed.
	 */
	public static void playJjcChargeSound(LivingEntity caster, int elapsed) {
		if (elapsed != 16) return;
		var sound = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS.getValue(
				new ResourceLocation("minecraft", "entity.firework_rocket.large_blast_far"));
		if (sound != null)
			((ServerLevel) caster.m_9236_()).m_5594_(null, caster.m_20183_(), sound,
					net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
	}

	private static void emitReleaseBallParticles(ServerLevel level, CastState state, net.minecraft.world.phys.Vec3 center) {
		if (!state.visuals || !state.particles)
			return;
		emitBloodParticles(level, state, center, net.minecraft.world.phys.Vec3.f_82478_, 3, true);
		var type = (net.minecraft.core.particles.ParticleType<?>) net.minecraftforge.registries.ForgeRegistries.PARTICLE_TYPES
				.getValue(new ResourceLocation("jujutsucraft", "particle_curse_power_red"));
		if (type instanceof net.minecraft.core.particles.SimpleParticleType energy)
			state.feedback.emit(level, energy, center, net.minecraft.world.phys.Vec3.f_82478_);
	}

	/**
	 * q is 1 for a 16-tick charge once full, the frozen chargeRatio after release, and the live
	 * ratio otherwise. A negative chargeTicks tells the visual that release has not started.
	 * Spiral density scales by 0.75..1.0 and intensity by 0.7..1.0; q = 0.5 gives 0.875 and 0.85.
	 */
	private static void updateArmCharge(CastState state, int elapsed) {
		if (state.armVisual == null)
			return;
		double q = state.maxChargeTicks == 16 && elapsed >= state.maxChargeTicks ? 1.0D
				: state.releaseBallStarted ? state.chargeRatio
						: ModuleYujiVisualMath.piercingChargeRatio(elapsed, state.maxChargeTicks);
		state.armVisual.setPiercingOrbCharge(q);
		state.armVisual.updatePiercingCharge(state.releaseBallStarted ? state.chargeTicks : -state.chargeTicks,
				(float) (state.spiralDensity * (0.75D + 0.25D * q)),
				state.visuals ? (float) (state.visualIntensity * (0.7D + 0.3D * q)) : 0.0f);
	}

	public static net.minecraft.world.phys.Vec3 swarmRainOrigin(LivingEntity caster) {
		return handOrigin(caster);
	}

	/**
	 * With no cast the tick-16 pose is used. clipTick maps cast age onto the pose timeline. Below
	 * tick 16 the point is the orb between the hands, whose clap radius uses the charge ratio and
	 * progress (tick − 10) / 6, so tick 13 gives 0.5. From tick 16 on it is the fingertip.
	 */
	private static net.minecraft.world.phys.Vec3 handOrigin(LivingEntity caster) {
		var state = ACTIVE_CASTS.get(caster.m_20148_());
		double tick = state == null ? 16.0D
				: ModuleYujiPiercingOrbMath.clipTick(caster.m_9236_().m_46467_() - state.startedAt,
						state.chargeTicks, state.lockAfterFireTicks, state.releaseBallTicks);
		ModuleYujiVisualMath.Point local = tick < 16.0D && state != null
				? ModuleYujiPiercingOrbMath.orbCenter(tick, caster.m_146909_(),
						ModuleYujiPiercingOrbMath.clapRadius(
								state.maxChargeTicks == 16 ? 1.0D : state.chargeRatio, (tick - 10.0D) / 6.0D))
				: ModuleYujiPiercingOrbMath.fingertip(tick, caster.m_146909_());
		// The local point is turned into a world offset using caster.f_20883_ and the side of the
		// main arm.
		var offset = ModuleYujiVisualMath.piercingWorld(local, caster.f_20883_,
				caster.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT);
		return caster.m_20182_().m_82520_(offset.x(), offset.y(), offset.z());
	}

	/**
	 * Example: height 1.8 gives a point 0.99 above the feet.
	 */
	private static net.minecraft.world.phys.Vec3 targetCenter(LivingEntity target) {
		return target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
	}

	/**
	 * Default 3.9, clamped to 3.2..3.9.
	 */
	private static double configuredLaunchSpeed() {
		return net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue(LAUNCH_SPEED_KEY, 3.9D), 3.2D, 3.9D);
	}

	private static double configuredCruiseSpeed() {
		return net.minecraft.util.Mth.m_14008_(GameChangeManager.getValue(CRUISE_SPEED_KEY, 2.56D), 1.28D, 3.9D);
	}

	/**
	 * Rounded and clamped to 2..16; start further caps it at the flight length.
	 */
	private static int configuredStraightTicks() {
		return net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue(STRAIGHT_TICKS_KEY, 2.0D)), 2, 16);
	}

	/**
	 * Rounded and clamped to 20..2400, default 1200.
	 */
	private static int configuredFlightTicks() {
		return net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue(FLIGHT_TICKS_KEY, 1200.0D)), 20, 2400);
	}

	/**
	 * Clamped to 7.2..108 degrees; start converts it to radians.
	 */
	private static double configuredTurnDegrees() {
		return net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue(TURN_DEGREES_KEY, 54.0D), 7.2D, 108.0D);
	}

	/**
	 * Vectors with squared length below 1e-8 count as zero; if both inputs are zero the result is
	 * +Z.
	 */
	private static net.minecraft.world.phys.Vec3 normalizeOr(net.minecraft.world.phys.Vec3 vector,
			net.minecraft.world.phys.Vec3 fallback) {
		if (vector != null && vector.m_82556_() >= 1.0E-8D)
			return vector.m_82541_();
		if (fallback != null && fallback.m_82556_() >= 1.0E-8D)
			return fallback.m_82541_();
		return new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 1.0D);
	}

	private static AbilityRegistry.Ability ability() {
		return AbilityRegistry.find(ABILITY_ID);
	}

	/**
	 * Runs once per cast. Mobs use the NPC cooldown ids, player swarms the swarm cooldown, and
	 * player streams configuredCooldownTicks. Because finishCast also calls it, a cast ended
	 * early, for example by damage while charging, still gets its cooldown.
	 */
	private static void applyEndCooldown(CastState state) {
		if (state.cooldownApplied)
			return;
		state.cooldownApplied = true;
		state.caster.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
				state.mob ? mobCooldownTicks(state.swarm ? MOB_SWARM_COOLDOWN_ID : MOB_STREAMS_COOLDOWN_ID)
						: state.swarm ? ModuleYujiHomingSwarm.configuredCooldownTicks() : configuredCooldownTicks(), 0, false, false));
	}

	/**
	 * Registered cooldown times the configured multiplier for that id; 0 when the id is not
	 * registered.
	 */
	private static int mobCooldownTicks(String id) {
		var ability = AbilityRegistry.find(id);
		return ability == null ? 0 : Math.round(ability.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(id));
	}

	/**
	 * Removes the entry first, so repeated or nested calls for the same caster do nothing. Then it
	 * applies the cooldown and closes the swarm, lock and visuals before handing the needles off
	 * to dissolve.
	 */
	private static void finishCast(UUID casterId, String reason) {
		CastState removed = ACTIVE_CASTS.remove(casterId);
		if (removed == null)
			return;
		applyEndCooldown(removed);
		debugLog("cleanup caster={} cast={} reason={} needles={} startedAt={}", casterId, removed.castId, reason,
				removed.needles.size(), removed.startedAt);
		if (removed.swarmFlight != null)
			removed.swarmFlight.close();
		if (removed.casterLock != null)
			removed.casterLock.release();
		if (removed.armVisual != null)
			removed.armVisual.m_146870_();
		if (removed.convergenceVisual != null)
			removed.convergenceVisual.m_146870_();
		var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
		var level = server == null ? null : server.m_129880_(removed.dimension);
		// Registered before dissolving begins, so needles that report removal during beginDissolve
		// are already taken off this set.
		var remainder = new DissolveLease(new HashSet<>(removed.needles.values()), removed.entityLease);
		DISSOLVING_CASTS.put(removed.castId, remainder);
		if (level != null)
			for (var id : List.copyOf(removed.needles.values())) {
				var needle = level.m_8791_(id);
				if (needle instanceof ModuleYujiBloodNeedleEntity bloodNeedle)
					bloodNeedle.beginDissolve(reason);
				else remainder.needles().remove(id);
			}
		removed.needles.clear();
		// When dissolving needles remain, the lease is closed and its releaseAll is left to
		// needleRemoved for the last needle; otherwise releaseAll runs now.
		if (removed.entityLease != null)
			if (level != null && !remainder.needles().isEmpty())
				removed.entityLease.close();
			else removed.entityLease.releaseAll();
		// The two-argument remove only drops this exact remainder.
		if (level == null || remainder.needles().isEmpty())
			DISSOLVING_CASTS.remove(removed.castId, remainder);
		removed.hitCounts.clear();
		removed.playerBudgets.clear();
		removed.toxicTargets.clear();
	}

	/**
	 * Positive damage to a player who is still charging cancels the cast, with cooldown. After
	 * firing, damage no longer interrupts.
	 */
	@SubscribeEvent
	public static void onPlayerDamaged(LivingDamageEvent event) {
		try {
			if (event.getAmount() <= 0.0f || !(event.getEntity() instanceof ServerPlayer player))
				return;
			var state = ACTIVE_CASTS.get(player.m_20148_());
			if (state != null && !state.fired)
				finishCast(player.m_20148_(), "charge-damaged");
		} catch (Throwable throwable) {
			if (event.getEntity() instanceof ServerPlayer player)
				finishCast(player.m_20148_(), "damage-event-exception");
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Multi-Piercing Blood damage cleanup failed", throwable);
		}
	}

	/**
	 * Any entity's death ends its cast when its level's m_5776_() is false.
	 */
	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		try {
			if (!event.getEntity().m_9236_().m_5776_())
				finishCast(event.getEntity().m_20148_(), "death");
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Multi-Piercing Blood death cleanup failed", throwable);
		}
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		try {
			finishCast(event.getEntity().m_20148_(), "logout");
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Multi-Piercing Blood logout cleanup failed", throwable);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		try {
			finishCast(event.getEntity().m_20148_(), "dimension-change");
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Multi-Piercing Blood dimension cleanup failed", throwable);
		}
	}

	/**
	 * Every cast is finished, then all dissolving leases are released, since no further removal
	 * reports can be counted on during shutdown. The stopped handler repeats this for anything
	 * left.
	 */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		for (UUID casterId : List.copyOf(ACTIVE_CASTS.keySet()))
			finishCast(casterId, "server-stopping");
		releaseDissolveLeases();
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		try {
			for (UUID casterId : List.copyOf(ACTIVE_CASTS.keySet()))
				finishCast(casterId, "server-stopped");
			releaseDissolveLeases();
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Multi-Piercing Blood server cleanup failed", throwable);
		}
	}

	/**
	 * Returns a handle only when needleLookupFailure finds nothing wrong; otherwise the reason is
	 * logged and null returned.
	 */
	@Nullable
	public static NeedleCastAccess lookupNeedleCast(ServerLevel level, UUID owner, UUID token,
			int index, UUID needle) {
		String failure = needleLookupFailure(level, owner, token, index, needle);
		if (failure != null) {
			debugLog("lookup-rejected owner={} cast={} index={} needle={} reason={}", owner, token, index, needle, failure);
			return null;
		}
		var state = ACTIVE_CASTS.get(owner);
		return new NeedleCastAccess(level, castOwner(level, owner, state), state, index, needle);
	}

	/**
	 * Checks run in order and the first failure returns its short reason; null means valid. A
	 * needle is only live from release until piercingDuration, and its UUID must still be the one
	 * stored at its index.
	 */
	public static String needleLookupFailure(ServerLevel level, UUID owner, UUID token,
			int index, UUID needle) {
		if (level == null)
			return "level-null";
		if (owner == null)
			return "owner-null";
		if (token == null)
			return "token-null";
		if (needle == null)
			return "needle-null";
		var state = ACTIVE_CASTS.get(owner);
		if (state == null)
			return "cast-missing";
		if (!state.fired)
			return "not-fired";
		if (!state.castId.equals(token))
			return "token-mismatch";
		if (!state.dimension.equals(level.m_46472_()))
			return "cast-dimension";
		if (!needle.equals(state.needles.get(index)))
			return "index-uuid";
		var caster = castOwner(level, owner, state);
		if (caster == null)
			return "caster-offline";
		if (!caster.m_6084_())
			return "caster-dead";
		if (caster.m_213877_())
			return "caster-removed";
		if (caster.m_9236_() != level)
			return "caster-dimension";
		long age = level.m_46467_() - state.startedAt;
		if (age < state.chargeTicks)
			return "before-release";
		if (age >= ModuleYujiVisualMath.piercingDuration(state.chargeTicks, state.flightTicks))
			return "cast-expired";
		var entity = level.m_8791_(needle);
		if (!(entity instanceof ModuleYujiBloodNeedleEntity))
			return "entity-missing";
		if (entity.m_213877_())
			return "entity-removed";
		return null;
	}

	/**
	 * Players are looked up again in the server player list by UUID, so an offline player resolves
	 * to null; other casters use the stored entity.
	 */
	@Nullable
	private static LivingEntity castOwner(ServerLevel level, UUID owner, CastState state) {
		return state.caster instanceof ServerPlayer
				? level.m_7654_().m_6846_().m_11259_(owner) : state.caster;
	}

	/**
	 * Called as a needle goes away. For the live cast the entry is removed only if the index still
	 * maps to this UUID. For an ended cast, the caller that removes the remainder from the map is
	 * the only one that releases its lease.
	 */
	public static void needleRemoved(UUID owner, UUID token, int index, UUID needle) {
		if (owner == null || token == null)
			return;
		var state = ACTIVE_CASTS.get(owner);
		if (state != null && state.castId.equals(token)) {
			state.needles.remove(index, needle);
			state.trailDrips.remove(needle);
		}
		var remainder = DISSOLVING_CASTS.get(token);
		if (remainder != null) {
			remainder.needles().remove(needle);
			if (remainder.needles().isEmpty() && DISSOLVING_CASTS.remove(token, remainder)
					&& remainder.lease() != null)
				remainder.lease().releaseAll();
		}
	}

	/**
	 * Releases every deferred lease and forgets all remainders.
	 */
	private static void releaseDissolveLeases() {
		for (var remainder : DISSOLVING_CASTS.values())
			if (remainder.lease() != null)
				remainder.lease().releaseAll();
		DISSOLVING_CASTS.clear();
	}

	/**
	 * The token check keeps a needle from an older cast from ending a newer cast by the same
	 * caster.
	 */
	public static void abortNeedleCast(UUID owner, UUID token) {
		if (owner == null || token == null)
			return;
		var state = ACTIVE_CASTS.get(owner);
		if (state != null && state.castId.equals(token))
			finishCast(owner, "needle-abort");
	}

	/**
	 * Needles of an ended cast still dissolving, with the lease to release once the set empties.
	 */
	private record DissolveLease(Set<UUID> needles, ModuleYujiEntityBudget.Lease lease) {}

	/**
	 * Parameters handed to needles; releaseAt is startedAt + chargeTicks. flightSpec() builds a
	 * new one on every call, so values such as streamCount and chargeRatio are those of that
	 * moment.
	 */
	public record FlightSpec(long releaseAt, int flightTicks, double launchSpeed, double cruiseSpeed,
			int straightTicks, double maxTurnRadians, boolean retargetEnabled,
			int retargetMax, double retargetRadius, int streamCount, double fanDegrees,
			double chargeRatio, boolean visuals, float visualIntensity, int pierceStraightTicks,
			int rehitCooldownTicks, double huntTurnRadians, double leashRadius,
			int targetMemoryTicks, int noTargetGraceTicks, int dissolveTicks,
			int trailAgeTicks, double approachSpeedFactor, double minGroundClearance,
			boolean targetDiveAllowed, double groundTurnRadians, NeedleFeedback feedback,
			double curveMinSpeedRatio, double targetLeadMax, double contactInflate,
			int retargetDelayTicks) {}

	/**
	 * Per-cast particle budget. Up to cap particles (at most 32) per tick; each dissolving needle
	 * keeps two in reserve from ordinary emissions; the shared ModuleYujiParticleBudget must also
	 * allow each one.
	 */
	public static final class NeedleFeedback {
		private final boolean enabled;
		private final int cap;
		private long at = Long.MIN_VALUE;
		private int remaining;
		private final java.util.Set<UUID> dissolving = new java.util.HashSet<>();

		public NeedleFeedback(boolean particles, boolean visuals, int cap) {
			// Emits only when both particles and visuals are enabled.
			this.enabled = particles && visuals;
			this.cap = Math.min(32, cap);
		}

		/**
		 * Resets the allowance only when the tick changes, so every caller in the same tick shares
		 * one budget.
		 */
		void beginTick(long now) {
			if (at == now) return;
			at = now;
			remaining = cap;
		}

		boolean acceptsParticles() { return enabled && cap > 0; }

		public boolean emit(ServerLevel level, net.minecraft.core.particles.ParticleOptions particle,
				net.minecraft.world.phys.Vec3 point, net.minecraft.world.phys.Vec3 velocity) {
			return emit(level, particle, point, velocity, false);
		}

		private boolean emit(ServerLevel level, net.minecraft.core.particles.ParticleOptions particle,
				net.minecraft.world.phys.Vec3 point, net.minecraft.world.phys.Vec3 velocity,
				boolean dissolve) {
			beginTick(level.m_46467_());
			// Example: cap 16 with three dissolving needles stops ordinary emissions once six
			// remain, leaving those six for dissolve drops.
			if (!enabled || remaining <= 0 || !dissolve && remaining <= dissolving.size() * 2) return false;
			if (com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget.take(level, 1) == 0) return false;
			remaining--;
			level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 0,
					velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
			return true;
		}

		/** JJK-URC-style per-tick energy gathering drawn around the caster while the cast charges. */
		public void emitJjcCharge(net.minecraft.world.entity.LivingEntity caster) {
			// Draws charge energy around the caster's body. Colour codes 1 to 5 select a named
			// particle; any other code uses a fallback particle at twice the count. A named type
			// that is missing draws nothing.
			var level = (ServerLevel) caster.m_9236_();
			beginTick(level.m_46467_());
			if (!enabled) return;
			double size = net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure.execute(caster);
			int color = (int) net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure.execute(caster);
			String name = switch (color) {
				case 1 -> "blue"; case 2 -> "orange"; case 3 -> "red";
				case 4 -> "green"; case 5 -> "purple"; default -> "";
			};
			var particle = (net.minecraft.core.particles.ParticleOptions) net.minecraft.core.particles.ParticleTypes.f_123808_;
			if (!name.isEmpty()) {
				var type = net.minecraftforge.registries.ForgeRegistries.PARTICLE_TYPES
						.getValue(new net.minecraft.resources.ResourceLocation("jujutsucraft", "particle_curse_power_" + name));
				if (!(type instanceof net.minecraft.core.particles.SimpleParticleType simple)) return;
				particle = simple;
			}
			// The count is the size, truncated, then capped by the allowance minus the dissolve
			// reserve and by the shared budget. Example: size 3.7 gives 3; remaining 16 with two
			// dissolving caps at 12, so 3 are drawn.
			int requested = (int) (size * (name.isEmpty() ? 2 : 1));
			int count = Math.min(Math.max(0, requested), Math.max(0, remaining - dissolving.size() * 2));
			count = com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget.take(level, count);
			if (count == 0) return;
			remaining -= count;
			level.m_8767_(particle,
					caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5D, caster.m_20189_(),
					count, caster.m_20205_() * 0.5D, caster.m_20206_() * 0.5D, caster.m_20205_() * 0.5D, 0.0D);
		}

		/**
		 * Ordinary emission of the addon's blood particle, subject to the dissolve reserve.
		 */
		public boolean emitDrop(ServerLevel level, net.minecraft.world.phys.Vec3 point,
				net.minecraft.world.phys.Vec3 velocity) {
			return emit(level, com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes.BLOOD_RED.get(), point, velocity);
		}

		public void beginDissolve(UUID needle) {
			dissolving.add(needle);
		}

		public void endDissolve(UUID needle) {
			dissolving.remove(needle);
		}

		/**
		 * Dissolve drops may use the reserve but still need remaining above 0 and the shared
		 * budget.
		 */
		public boolean emitDissolveDrop(ServerLevel level, net.minecraft.world.phys.Vec3 point,
				net.minecraft.world.phys.Vec3 velocity) {
			return emit(level, com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes.BLOOD_RED.get(),
					point, velocity, true);
		}
	}

	/**
	 * Handle for one needle of one cast. Every action reruns valid(), so a handle kept after the
	 * cast ends, is replaced, or the needle changes does nothing. The spec is taken once, when the
	 * handle is built.
	 */
	public static final class NeedleCastAccess {
		private final ServerLevel level;
		private final LivingEntity caster;
		private final CastState state;
		private final int index;
		private final UUID needleId;
		private final FlightSpec spec;

		private NeedleCastAccess(ServerLevel level, LivingEntity caster, CastState state,
				int index, UUID needleId) {
			this.level = level;
			this.caster = caster;
			this.state = state;
			this.index = index;
			this.needleId = needleId;
			this.spec = state.flightSpec();
		}

		/**
		 * Same window and index checks as needleLookupFailure, plus identity of the state with the
		 * current map entry and, for players, of the caster with the player-list entry.
		 */
		private boolean valid() {
			long age = level.m_46467_() - state.startedAt;
			var entity = level.m_8791_(needleId);
			return ACTIVE_CASTS.get(caster.m_20148_()) == state && state.fired
					&& state.dimension.equals(level.m_46472_()) && caster.m_9236_() == level
					&& caster.m_6084_() && !caster.m_213877_() && (!(caster instanceof ServerPlayer)
							|| level.m_7654_().m_6846_().m_11259_(caster.m_20148_()) == caster)
					&& needleId.equals(state.needles.get(index))
					&& entity instanceof ModuleYujiBloodNeedleEntity && !entity.m_213877_()
					&& age >= state.chargeTicks
					&& age < ModuleYujiVisualMath.piercingDuration(state.chargeTicks, state.flightTicks);
		}

		/**
		 * The given entity must be exactly the level's entity for this needle's UUID, not just
		 * share the id.
		 */
		public boolean matches(ModuleYujiBloodNeedleEntity needle) {
			return needle != null && needle.m_9236_() == level && !needle.m_213877_()
					&& needleId.equals(needle.m_20148_()) && level.m_8791_(needleId) == needle
					&& valid();
		}

		public LivingEntity caster() { return caster; }

		public FlightSpec spec() { return spec; }

		/**
		 * refreshMergeIntent runs once per tick, so every needle of a cast sees the same merge
		 * point within a tick.
		 */
		public net.minecraft.world.phys.Vec3 mergePoint(ModuleYujiBloodNeedleEntity needle) {
			if (!matches(needle))
				return null;
			refreshMergeIntent(level, caster, state);
			return state.mergePoint;
		}

		public boolean isValidTarget(LivingEntity target) {
			return valid() && target != null && target.m_6084_() && !target.m_213877_()
					&& target.m_9236_() == level && isValidBloodTarget(caster, target);
		}

		/**
		 * maxTargets 0 allows any number of distinct targets. Otherwise a new target is allowed
		 * only while fewer than maxTargets have been hit, and targets already hit are always
		 * allowed. The per-target cap comes from piercingCanHit.
		 */
		public boolean canRetargetTo(UUID id) {
			return valid() && (state.maxTargets == 0 || state.hitCounts.containsKey(id)
					|| state.hitCounts.size() < state.maxTargets) && ModuleYujiVisualMath.piercingCanHit(
							state.hitCounts.getOrDefault(id, 0), state.maxHitsPerTarget);
		}

		/**
		 * Ignores ticks other than the current one.
		 */
		public void beginFeedbackTick(long gameTime) {
			if (valid() && gameTime == level.m_46467_()) state.beginFeedbackTick(gameTime);
		}

		public void resolveContact(ModuleYujiBloodNeedleEntity needle, LivingEntity target,
				net.minecraft.world.phys.Vec3 contact) {
			// Damage happens only after the needle matches, the target is valid, and the needle's
			// own per-target contact claim succeeds.
			if (!matches(needle) || !isValidTarget(target) || !needle.claimTargetContact(this, target.m_20148_())) {
				debugLog("contact needle={} target={} confirmed=false reason=contact-guard", needle.m_19879_(), target.m_20148_());
				return;
			}
			beginFeedbackTick(level.m_46467_());
			hitContactTarget(level, caster, state, target, contact, needle.getDamageMult(), needle);
		}

		public void resolveBlock(ModuleYujiBloodNeedleEntity needle,
				net.minecraft.world.phys.BlockHitResult hit) {
			// The block reaction needs both a matching needle and the needle's contact claim.
			if (!matches(needle) || !needle.claimContact(this))
				return;
			beginFeedbackTick(level.m_46467_());
			debugLog("block-contact needle={} cast={} block={} position={}", needle.m_19879_(), state.castId, hit.m_82425_(), hit.m_82450_());
			emitBlockContact(level, state, hit);
		}

		public boolean claimWallBounce(ModuleYujiBloodNeedleEntity needle) {
			// One shared pool per cast (default 200, up to 1000) across all needles; only phase-0
			// needles may bounce.
			if (!matches(needle) || needle.getPhase() != 0 || state.wallBounces >= state.wallBounceMax)
				return false;
			state.wallBounces++;
			debugLog("wall-bounce needle={} cast={} count={} max={}", needle.m_19879_(), state.castId, state.wallBounces, state.wallBounceMax);
			return true;
		}

		public void emitFlightParticle(ModuleYujiBloodNeedleEntity needle) {
			if (!matches(needle) || needle.getPhase() != 0)
				return;
			beginFeedbackTick(level.m_46467_());
			// Age since release drives spawnZ, which ramps 0.30, 0.55, 0.85, then 1.0, so the
			// trail grows in over the first ticks.
			int age = (int) (level.m_46467_() - spec.releaseAt());
			if (!state.visuals)
				return;
			float spawnZ = age == 0 ? 0.30f : age == 1 ? 0.55f : age == 2 ? 0.85f : 1.0f;
			// The rear point sits rearPixels × spawnZ / 16 + 0.06 behind the needle. Example:
			// qScale 1, intensity 1, age 3 gives 2.06. With the sheath on, the larger sheath scale
			// wins, boosted 1.3× at age 0.
			double rearPixels = 32.0f * needle.getQScale() * state.visualIntensity;
			if (GameChangeManager.getValue("module_yuji.multi_piercing_blood.sheath_enabled", 1.0D) >= 0.5D)
				rearPixels = Math.max(rearPixels, 32.0f * needle.getSheathScale()
						* state.visualIntensity * (age == 0 ? 1.3f : 1.0f));
			var rear = needle.m_20182_().m_82546_(needle.getFlightDirection()
					.m_82490_(rearPixels * spawnZ / 16.0D + 0.06D));
			// Dust every sixth tick, offset by stream index so needles alternate.
			if (state.trailDust && (age + index) % 6 == 0)
				emitContactParticle(level, state, BLOOD_DUST, rear);
			if (state.particles) {
				var drip = state.trailDrips.computeIfAbsent(needleId,
						ignored -> new TrailDripHistory()).sample(level.m_46467_(), index,
						needle.m_20182_(), state.visualIntensity, state.trailAgeTicks);
				if (drip != null)
					state.feedback.emitDrop(level, drip,
							new net.minecraft.world.phys.Vec3(0.0D, -0.08D * state.visualIntensity, 0.0D));
			}
		}
	}

	/**
	 * Path samples for one needle, used to drip blood where the path bent. A sample counts as a
	 * curve when the step direction turned enough that the cosine falls below 0.98, about 11.5
	 * degrees.
	 */
	private static final class TrailDripHistory {
		private record Sample(long at, net.minecraft.world.phys.Vec3 point, boolean curve) {}

		private final java.util.ArrayDeque<Sample> points = new java.util.ArrayDeque<>();
		private long lastAt = Long.MIN_VALUE;

		private net.minecraft.world.phys.Vec3 sample(long now, int index,
				net.minecraft.world.phys.Vec3 point, float intensity, int lifetime) {
			// One sample per tick; if time went backwards, history is cleared.
			if (now == lastAt)
				return null;
			if (now < lastAt)
				points.clear();
			lastAt = now;
			var last = points.peekLast();
			boolean curve = false;
			if (last != null && points.size() > 1) {
				var iterator = points.descendingIterator();
				iterator.next();
				var before = iterator.next();
				var previousStep = last.point().m_82546_(before.point());
				var nextStep = point.m_82546_(last.point());
				curve = previousStep.m_82556_() > 1.0E-8D && nextStep.m_82556_() > 1.0E-8D
						&& previousStep.m_82541_().m_82526_(nextStep.m_82541_()) < 0.98D;
			}
			points.addLast(new Sample(now, point, curve));
			// Keeps at most 25 samples and none older than 24 ticks.
			while (points.size() > 25 || !points.isEmpty() && now - points.peekFirst().at() > 24L)
				points.removeFirst();

			var oldest = points.peekFirst();
			long age = now - oldest.at();
			// Drips from the oldest sample if it was a curve, is older than 20 ticks and younger
			// than lifetime, on a one-in-six tick schedule offset by index. Because pruning keeps
			// ages at 24 or less, only ages 21 to 24 qualify. The point is lowered by
			// needleBloodSag.
			if ((now + index) % 6L == 0L && oldest.curve() && age > 20L && age < lifetime)
				return oldest.point().m_82520_(0.0D,
						-ModuleYujiVisualMath.needleBloodSag(age, intensity), 0.0D);
			return null;
		}
	}

	/**
	 * Mutable record of one cast. Every config value is read and clamped once when the state is
	 * built, so config changes apply to the next cast only. Field initializers run before the
	 * constructor body, so particles, visuals, particleCap and releaseBallTicks are set when the
	 * constructor uses them.
	 */
	private static final class CastState {
		private LivingEntity caster;
		private boolean mob;
		private LivingEntity mobTarget;
		private boolean cooldownApplied;
		private boolean swarm;
		private boolean swarmRain;
		private double swarmCeCost;
		private ModuleYujiHomingSwarm swarmFlight;
		private final boolean mergeEnabled = GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.merge_enabled", 1.0D) >= 0.5D;
		private final double mergeTouchDistance = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.merge_touch_distance", 0.6D),
				0.2D, 1.5D);
		private final int mergeHitsBeforeSplit = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.merge_hits_before_split", 2), 1, 8);
		private final int mergeCooldownTicks = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.merge_cooldown_ticks", 60), 10, 200);
		/**
		 * Tick of the last refreshMergeIntent run; guards against recomputing within a tick.
		 */
		private long mergeIntentAt = Long.MIN_VALUE;
		private long nextMergeSearchAt;
		/**
		 * Null when zero or several enemies are visible; rhythm splits and the merge point need
		 * exactly one.
		 */
		private UUID singleEnemy;
		private net.minecraft.world.phys.Vec3 mergePoint;
		private final ResourceKey<Level> dimension;
		private final long startedAt;
		/**
		 * Offset from startedAt at which firing happens; it grows while the key is held and is
		 * fixed at release.
		 */
		private int chargeTicks;
		private final int releaseBallTicks = net.minecraft.util.Mth.m_14045_(GameChangeManager
				.getValueInt("module_yuji.multi_piercing_blood.clap_ticks", 6), 0, 15);
		private boolean releaseBallStarted;
		private boolean fullSignalled;
		private net.minecraft.world.phys.Vec3 releaseBallPosition;
		private final int maxChargeTicks;
		private double chargeRatio;
		private final double launchSpeed;
		private final double cruiseSpeed;
		private final int straightTicks;
		private final int flightTicks;
		private final double maxTurnRadians;
		/**
		 * Token given to needles so their callbacks and DISSOLVING_CASTS entries tie back to this
		 * cast.
		 */
		private final UUID castId = UUID.randomUUID();
		/**
		 * TreeMap so iteration follows ascending stream index.
		 */
		private final Map<Integer, UUID> needles = new java.util.TreeMap<>();
		private final Map<UUID, TrailDripHistory> trailDrips = new HashMap<>();
		private ModuleYujiEntityBudget.Lease entityLease;
		private long feedbackAt = Long.MIN_VALUE;

		/**
		 * Starts a new tick for both the feedback budget and the contact-sound counter, once per
		 * tick.
		 */
		private void beginFeedbackTick(long now) {
			if (feedbackAt == now) return;
			feedbackAt = now;
			feedback.beginTick(now);
			contactSounds = 0;
		}

		private FlightSpec flightSpec() {
			return new FlightSpec(startedAt + chargeTicks, flightTicks, launchSpeed, cruiseSpeed,
					straightTicks, maxTurnRadians, retargetEnabled,
					retargetMax, retargetRadius, streamCount, fanDegrees, chargeRatio,
					visuals, visualIntensity, pierceStraightTicks, rehitCooldownTicks,
					huntTurnRadians, leashRadius, targetMemoryTicks, noTargetGraceTicks,
					dissolveTicks, trailAgeTicks, approachSpeedFactor, minGroundClearance,
					targetDiveAllowed, groundTurnRadians, feedback, curveMinSpeedRatio,
					targetLeadMax, contactInflate, retargetDelayTicks);
		}
		private final Map<UUID, Integer> hitCounts = new HashMap<>();
		private final Map<UUID, ModuleYujiBloodDamageBudget> playerBudgets = new HashMap<>();
		private final int retargetMax = net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue("module_yuji.multi_piercing_blood.retarget_max", 0.0D)), 0, 48);
		private final double retargetRadius = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.retarget_radius", 32.0D), 4.0D, 64.0D);
		/**
		 * 0 means no limit on distinct targets, per canRetargetTo.
		 */
		private final int maxTargets = net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue("module_yuji.multi_piercing_blood.max_targets", 0.0D)), 0, 16);
		private final int maxHitsPerTarget = net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue("module_yuji.multi_piercing_blood.max_hits_per_target", 0.0D)), 0, 8);
		private int wallBounces;
		private final int wallBounceMax = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.wall_bounce_max", 200), 0, 1000);
		private final int targetMemoryTicks = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.target_memory_ticks", 100), 20, 600);
		private final int noTargetGraceTicks = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.no_target_grace_ticks", 100), 20, 600);
		private final int dissolveTicks = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.dissolve_ticks", 14), 6, 40);
		/**
		 * Read from the value snapshot map rather than through getValue.
		 */
		private final int trailAgeTicks = net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValueSnapshot().getOrDefault("module_yuji.multi_piercing_blood.trail_age_ticks", 60.0D)), 20, 120);
		private final double minGroundClearance = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.min_ground_clearance", 1.5D), 0.5D, 4.0D);
		private final boolean targetDiveAllowed =
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.target_dive_allowed", 1.0D) >= 0.5D;
		private final double groundTurnRadians = Math.toRadians(net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.ground_turn_degrees", 25.0D), 5.0D, 25.0D));
		private final double approachSpeedFactor = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.approach_speed_factor", 0.8D), 0.25D, 0.95D);
		private final double curveMinSpeedRatio = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.curve_min_speed_ratio", 0.70D), 0.70D, 1.0D);
		private final double targetLeadMax = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.target_lead_max", 1.0D), 0.0D, 1.0D);
		private final double contactInflate = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.contact_inflate", 0.3D), 0.0D, 0.5D);
		private final int retargetDelayTicks = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.retarget_delay_ticks", 3), 0, 10);
		private final float streamDamageMult = (float) net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.stream_damage_mult", 3.0D), 0.1D, 3.0D);
		private final boolean retargetEnabled = GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.retarget_enabled", 1.0D) >= 0.5D;
		private final float playerDamageCap = (float) net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.player_damage_cap", 0.70D), 0.0D, 0.70D);
		private final Set<UUID> toxicTargets = new HashSet<>();
		private boolean fired;
		private boolean releaseRequested;
		private Boolean previousPress;
		/**
		 * -1 until the key is first seen up.
		 */
		private long firstKeyUp = -1L;
		private final int lockAfterFireTicks = net.minecraft.util.Mth.m_14045_(GameChangeManager
				.getValueInt("module_yuji.multi_piercing_blood.lock_after_fire_ticks", 16), 0, 80);
		private final int pierceStraightTicks = net.minecraft.util.Mth.m_14045_(GameChangeManager
				.getValueInt("module_yuji.multi_piercing_blood.pierce_straight_ticks", 6), 0, 20);
		private final int rehitCooldownTicks = net.minecraft.util.Mth.m_14045_(GameChangeManager
				.getValueInt("module_yuji.multi_piercing_blood.rehit_cooldown_ticks", 30), 1, 80);
		private final double singleTargetMult = net.minecraft.util.Mth.m_14008_(GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.single_target_mult", 4.0D), 1.0D, 8.0D);
		private final double huntTurnRadians = Math.toRadians(net.minecraft.util.Mth.m_14008_(GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.hunt_turn_degrees", 4.0D), 1.0D, 10.0D));
		private final double leashRadius = net.minecraft.util.Mth.m_14008_(GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.leash_radius", 40.0D), 8.0D, 64.0D);
		private boolean handContact;
		private int contactSounds;
		private long lastProcessedTick = Long.MIN_VALUE;
		private float damageBudget;
		private ModuleYujiVisualEntity convergenceVisual;
		private ModuleYujiVisualEntity armVisual;
		private ModuleYujiCasterLock casterLock;
		private final NeedleFeedback feedback;
		private final int particleCap = net.minecraft.util.Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.particle_cap", 16), 0, 32);
		private final boolean trailDust = GameChangeManager.getValue(
				"module_yuji.multi_piercing_blood.trail_dust_enabled", 1.0D) >= 0.5D;
		private final boolean selfLockEnabled = GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.self_lock_enabled", 1.0D) >= 0.5D;
		private final int selfLockAmplifier = net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue("module_yuji.multi_piercing_blood.self_lock_amplifier", 4.0D)), 4, 9);
		private final float visualIntensity = (float) net.minecraft.util.Mth
				.m_14008_(GameChangeManager.getValue("module_yuji.multi_piercing_blood.visual_intensity", 1.0D), 0.5D, 2.0D);
		private final boolean particles = GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.particles_enabled", 1.0D) >= 0.5D;
		private int nextNeedleIndex;
		private long nextSplitSearchAt;
		private final int splitIntervalTicks = net.minecraft.util.Mth.m_14045_(GameChangeManager
				.getValueInt("module_yuji.multi_piercing_blood.split_interval_ticks", 40), 10, 200);
		private final boolean splitWithoutTarget = GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.split_without_target", 1.0D) >= 0.5D;
		private final int splitForkTicks = net.minecraft.util.Mth.m_14045_(GameChangeManager
				.getValueInt("module_yuji.multi_piercing_blood.split_fork_ticks", 6), 2, 20);
		private final double splitForkDegrees = net.minecraft.util.Mth.m_14008_(GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.split_fork_degrees", 22.0D), 5.0D, 60.0D);
		private int streamCount;
		private final int streamCountMin = net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue("module_yuji.multi_piercing_blood.stream_count_min", 8.0D)), 1, MAX_PATHS);
		private final int streamCountMax = net.minecraft.util.Mth.m_14045_(
				(int) Math.round(GameChangeManager.getValue("module_yuji.multi_piercing_blood.stream_count_max", 16.0D)), 1, MAX_PATHS);
		private final double fanDegrees = net.minecraft.util.Mth.m_14008_(
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.fan_degrees", 3.0D), 0.0D, 25.0D);
		private final float spiralDensity = (float) net.minecraft.util.Mth.m_14008_(GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.spiral_density", 2.5D), 1.0D, 5.0D);
		private final boolean visuals = GameChangeManager
				.getValue("module_yuji.multi_piercing_blood.visuals_enabled", 1.0D) >= 0.5D;

		/**
		 * The chargeTicks argument is the maximum charge; the stored fire offset adds the release
		 * ball. Example: 60 + 6 = 66.
		 */
		private CastState(ResourceKey<Level> dimension, long startedAt, int chargeTicks,
				double launchSpeed, double cruiseSpeed, int straightTicks, int flightTicks,
				double maxTurnRadians) {
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.chargeTicks = chargeTicks + releaseBallTicks;
			this.maxChargeTicks = chargeTicks;
			this.launchSpeed = launchSpeed;
			this.cruiseSpeed = cruiseSpeed;
			this.straightTicks = straightTicks;
			this.flightTicks = flightTicks;
			this.maxTurnRadians = maxTurnRadians;
			this.feedback = new NeedleFeedback(particles, visuals, particleCap);
		}
	}

}
