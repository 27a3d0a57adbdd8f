/*
 * Simulates and renders a blood-needle projectile in three server-driven modes: a homing streams
 * flight set up by configure, and guard and swarm needles that stay alive while an outside
 * predicate returns true and are moved by moveGuard or moveSwarm. The server tick dispatches on
 * the synced phase. Flying needles go through simulateFlightStep, which re-checks the cast through
 * a NeedleCastAccess, steers, keeps ground clearance, sweeps for entity and block contacts and
 * hands each contact to the access object. In the shown code a needle leaves guard, swarm or
 * flight through beginDissolve, which plays a short falling dissolve with drop feedback before
 * discarding the entity; some chunk and load checks discard it directly. On the client, synced
 * aim, roll and phase drive an interpolated pose, a sampled trail history and the animation
 * controllers, and status events mark flashes, forks and impacts.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiMultiPiercingBloodProcedure;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ModuleYujiBloodNeedleEntity extends Entity implements GeoEntity {
	/**
	 * Phase codes stored in the synced PHASE byte; FLYING is the synced default, configureGuard
	 * and configureSwarm set GUARD and SWARM, and beginDissolve sets DISSOLVE, while the lifecycle
	 * animation also reacts to CONTACT.
	 */
	public static final byte FLYING = 0, CONTACT = 1, EXPIRED = 2, DISSOLVE = 3, GUARD = 4, SWARM = 5;
	/**
	 * Synced fields are written on the server and read by client rendering; AIM_YAW, AIM_PITCH and
	 * ROLL are rewritten by updateOrientation after each move, and m_8097_ gives every field its
	 * default.
	 */
	private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> CHARGE_Q = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135029_);
	/**
	 * Game time the needle counts its age from; flight age is now minus this value, and
	 * simulateFlightStep requires callers to pass exactly that difference.
	 */
	private static final EntityDataAccessor<Long> RELEASE_AT = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Integer> FLIGHT_TICKS = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> OWNER_ENTITY_ID = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * The scene id doubles as a mode marker: -2 means swarm, GUARD_SCENE (-3) means guard, and the
	 * default -1 or a real entity id means a streams flight.
	 */
	private static final EntityDataAccessor<Integer> SCENE_ENTITY_ID = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> STREAM_INDEX = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Byte> PHASE = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135027_);
	/**
	 * Game time of the switch to DISSOLVE; dissolve age and the frozen trail window are both
	 * measured from it.
	 */
	private static final EntityDataAccessor<Long> PHASE_AT = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Boolean> VISUAL_ENABLED = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Float> VISUAL_INTENSITY = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Boolean> SINGLE_STREAM = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Integer> DISSOLVE_TICKS = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TRAIL_AGE_TICKS = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Set only by configure, so it separates homing flights from guard and swarm needles in
	 * usesGuardAppearance and isStreamsVisual.
	 */
	private static final EntityDataAccessor<Boolean> STREAMS_CAST = SynchedEntityData.m_135353_(ModuleYujiBloodNeedleEntity.class, EntityDataSerializers.f_135035_);

	private static final int GUARD_SCENE = -3;
	/**
	 * targetId is the current lock and lastTargetId the last pierced target, which candidate
	 * sorting pushes to the end; straightUntil ends one straight-flight window and nextSearchAt
	 * throttles the candidate search.
	 */
	private UUID ownerId, castId, targetId, lastTargetId; private long straightUntil, nextSearchAt;
	/**
	 * contactSteerAt starts at Long.MAX_VALUE so it cannot reopen steering until a contact sets
	 * it; lastEnemyAt feeds the no-target grace timeout, and forkUntil holds fork speed and blocks
	 * steering.
	 */
	private long contactSteerAt = Long.MAX_VALUE, targetSeenAt, lastEnemyAt, lastSplitAt, forkUntil;
	private double damageMult = 1;
	/**
	 * mergedHits counts consecutive confirmed hits on mergedHitTarget while the needle is a single
	 * stream; hitsSinceFork and hasForked gate canMerge.
	 */
	private UUID mergedHitTarget; private int mergedHits, hitsSinceFork; private boolean hasForked;
	/**
	 * lastContacts maps a target UUID to the game time of its last pierce for rehit cooldowns;
	 * insideTargets holds targets whose box still contains the needle, pruned at the start of each
	 * step and skipped for contacts and targeting.
	 */
	private final Map<UUID, Long> lastContacts = new HashMap<>(); private final Set<UUID> insideTargets = new HashSet<>();
	private int streamIndex, remainingFlightTicks, retargets;
	/**
	 * direction is the heading each step scales by speed; launchDirection fixes the frame used for
	 * the per-stream fan while homing, and travelled also drives the synced roll.
	 */
	private Vec3 direction = new Vec3(0, 0, 1), launchDirection = direction; private double travelled, launchSpeed, stepSpeed, straightSpeed, forkSpeed;
	/**
	 * lastSimulatedGameTime blocks a second step in the same game tick and detects skipped ticks;
	 * contactResolved allows one claimContact per step.
	 */
	private long lastSimulatedGameTime = Long.MIN_VALUE; private boolean contactResolved;
	/**
	 * Reason written to the removal log; it keeps its initial value when the entity is removed
	 * without discardWithReason.
	 */
	private String discardReason = "external-remove"; private boolean removalLogged;
	/**
	 * The claim is closed on removal; flightSpec is set only by configure, and its feedback
	 * receives dissolve start and end.
	 */
	private ModuleYujiEntityBudget.Claim entityClaim; private ModuleYujiMultiPiercingBloodProcedure.FlightSpec flightSpec;
	/**
	 * A controller returns true to keep a guard or swarm needle alive for this tick; false, or no
	 * controller, sends it to dissolve.
	 */
	private Predicate<ModuleYujiBloodNeedleEntity> guardController; private ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback guardFeedback;
	private Predicate<ModuleYujiBloodNeedleEntity> swarmController;
	/**
	 * Sets up a guard needle at origin whose synced flight length is the ticks left until end, at
	 * least one: end 1200 at game time 1150 gives 50. Throws on the client or after any configure
	 * method has run, since ownerId is the set-once marker.
	 */
	public void configureGuard(UUID owner, UUID token, int index, Vec3 origin, int ownerEntity, long end,
			ModuleYujiEntityBudget.Claim claim, ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback feedback, Predicate<ModuleYujiBloodNeedleEntity> controller) {
		if (m_9236_().m_5776_() || ownerId != null) throw new IllegalStateException("Needle already configured");
		ownerId = owner; castId = token; streamIndex = index; entityClaim = claim; guardFeedback = feedback; guardController = controller; m_146884_(origin);
		f_19804_.m_135381_(PHASE, GUARD); f_19804_.m_135381_(SCENE_ENTITY_ID, GUARD_SCENE); f_19804_.m_135381_(RELEASE_AT, m_9236_().m_46467_());
		f_19804_.m_135381_(FLIGHT_TICKS, (int)Math.max(1, end - m_9236_().m_46467_())); f_19804_.m_135381_(OWNER_ENTITY_ID, ownerEntity); f_19804_.m_135381_(STREAM_INDEX, index); updateOrientation();
	}
	/**
	 * Swarm needles start pointing straight up with a fixed 100-tick synced flight length, full
	 * charge and a 6-tick trail; guardFeedback is reused for their dissolve drops. Same set-once
	 * rule as configureGuard.
	 */
	public void configureSwarm(UUID owner, UUID token, int index, Vec3 origin, int ownerEntity,
			ModuleYujiEntityBudget.Claim claim, ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback feedback,
			boolean visuals, float intensity, Predicate<ModuleYujiBloodNeedleEntity> controller) {
		if (m_9236_().m_5776_() || ownerId != null) throw new IllegalStateException("Needle already configured");
		ownerId = owner; castId = token; streamIndex = index; entityClaim = claim; guardFeedback = feedback; swarmController = controller; m_146884_(origin); direction = new Vec3(0, 1, 0);
		f_19804_.m_135381_(PHASE, SWARM); f_19804_.m_135381_(SCENE_ENTITY_ID, -2); f_19804_.m_135381_(RELEASE_AT, m_9236_().m_46467_());
		f_19804_.m_135381_(FLIGHT_TICKS, 100); f_19804_.m_135381_(OWNER_ENTITY_ID, ownerEntity); f_19804_.m_135381_(STREAM_INDEX, index); f_19804_.m_135381_(CHARGE_Q, 1F);
		f_19804_.m_135381_(TRAIL_AGE_TICKS, 6);
		f_19804_.m_135381_(VISUAL_ENABLED, visuals); f_19804_.m_135381_(VISUAL_INTENSITY, intensity); updateOrientation();
	}
	/**
	 * swarmTick keeps the swarm controller from being tested twice in one game tick.
	 */
	private long swarmTick = Long.MIN_VALUE; public boolean isSwarm() { return f_19804_.m_135370_(SCENE_ENTITY_ID) == -2; }
	public boolean usesGuardAppearance() { return !isStreamsCast() && getSceneEntityId() == GUARD_SCENE; }
	public int getSceneEntityId() { return f_19804_.m_135370_(SCENE_ENTITY_ID); }
	public boolean isStreamsCast() { return f_19804_.m_135370_(STREAMS_CAST); }
	/**
	 * Teleports a swarm needle straight to point, with the jump as its velocity; the heading
	 * changes only when the jump is longer than 1e-4 blocks, so a zero move keeps the old
	 * orientation.
	 */
	public void moveSwarm(Vec3 point) {
		if (m_9236_().m_5776_() || getPhase() != SWARM) return; Vec3 delta = point.m_82546_(m_20182_());
		if (delta.m_82556_() > 1.0E-8) direction = delta.m_82541_(); travelled += delta.m_82553_(); m_146884_(point); m_20256_(delta); updateOrientation(); f_19812_ = true;
	}
	public boolean isFlyingVisual() { return getPhase() == FLYING || getPhase() == GUARD || getPhase() == SWARM; }
	/**
	 * Moves a guard needle one step toward destination and returns false when it could not move.
	 * In orbit mode it faces the destination and covers at most 80% of the gap, so it closes in
	 * without overshooting: a gap of 2 with speed 3 moves 1.6. Otherwise the heading turns by a
	 * limit from piercingTurnLimit and the step never exceeds the gap. A block on the path zeroes
	 * velocity and leaves the needle in place.
	 */
	public boolean moveGuard(Vec3 destination, double speed, double turn, boolean orbit, double approach) {
		if (!(m_9236_() instanceof ServerLevel level) || getPhase() != GUARD || m_213877_()) return false;
		Vec3 delta = destination.m_82546_(m_20182_());
		// Already at the destination: stop, but report success.
		if (delta.m_82556_() < 1.0E-8) { m_20256_(Vec3.f_82478_); return true; }
		double maximumTurn = ModuleYujiVisualMath.piercingTurnLimit(turn, delta.m_82556_());
		direction = orbit ? delta.m_82541_() : turnTowards(direction, delta, maximumTurn);
		double step = orbit ? Math.min(speed, delta.m_82553_() * 0.8) : Math.min(delta.m_82553_(), ModuleYujiVisualMath.piercingApproachSpeed(speed, delta.m_82553_(), maximumTurn, approach));
		Vec3 from = m_20182_(), to = from.m_82549_(direction.m_82490_(step));
		// An unloaded path refuses the move without touching position or velocity.
		if (!isSegmentLoaded(level, from, to)) return false;
		BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (hit.m_6662_() == HitResult.Type.BLOCK) { m_20256_(Vec3.f_82478_); return false; }
		m_146884_(to); m_20256_(to.m_82546_(from)); travelled += step; updateOrientation(); f_19812_ = true; return true;
	}
	private long lastDissolveGameTime = Long.MIN_VALUE; private int emittedDissolveDrops; private boolean clientTrailEnded;
	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this); private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.blood_needle.fly");
	private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.blood_needle.spawn"), HIT = RawAnimation.begin().thenPlay("animation.blood_needle.hit");
	private static final RawAnimation DISSOLVING = RawAnimation.begin().thenPlay("animation.blood_needle.dissolve");
	public record BloodSample(Vec3 point, float age, double distance) {}
	private final ArrayDeque<BloodSample> history = new ArrayDeque<>(); private final BloodSample[] renderHistory = new BloodSample[256];
	private int renderHistorySize; private Vec3 interpolationTarget; private int interpolationSteps; private boolean clientPoseInitialized;
	private float previousYaw, previousPitch, previousRoll, currentYaw, currentPitch, currentRoll;
	public int getTrailSampleCount() { return renderHistorySize; }
	public BloodSample getTrailSample(int index) { return renderHistory[index]; }

	public ModuleYujiBloodNeedleEntity(EntityType<? extends ModuleYujiBloodNeedleEntity> type, Level level) { super(type, level); f_19794_ = true; m_20242_(true); }
	/**
	 * Sets up a homing streams flight from a FlightSpec: lock target, aim (falling back to the
	 * current heading when aim is zero), launch speed and all synced visuals. The release time
	 * seeds targetSeenAt, lastEnemyAt and lastSplitAt, so target memory, no-target grace and split
	 * cooldowns count from launch. SINGLE_STREAM starts true only for a one-stream cast. Throws on
	 * the client or when already configured.
	 */
	public void configure(UUID owner, UUID token, UUID target, int index, Vec3 origin, Vec3 aim, ModuleYujiMultiPiercingBloodProcedure.FlightSpec spec, int ownerEntity, int scene, ModuleYujiEntityBudget.Claim claim) {
		if (m_9236_().m_5776_() || ownerId != null) throw new IllegalStateException("Needle already configured");
		ownerId = owner; castId = token; targetId = target; streamIndex = index; entityClaim = claim; flightSpec = spec; targetSeenAt = spec.releaseAt(); lastEnemyAt = spec.releaseAt();
		direction = normalizeOr(aim, direction); launchDirection = direction; launchSpeed = spec.launchSpeed(); remainingFlightTicks = spec.flightTicks(); lastSplitAt = spec.releaseAt();
		m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_); f_19804_.m_135381_(CHARGE_Q, (float)spec.chargeRatio()); f_19804_.m_135381_(SINGLE_STREAM, spec.streamCount() == 1);
		f_19804_.m_135381_(RELEASE_AT, spec.releaseAt()); f_19804_.m_135381_(FLIGHT_TICKS, spec.flightTicks()); f_19804_.m_135381_(OWNER_ENTITY_ID, ownerEntity);
		f_19804_.m_135381_(SCENE_ENTITY_ID, scene); f_19804_.m_135381_(STREAMS_CAST, true); f_19804_.m_135381_(STREAM_INDEX, index);
		f_19804_.m_135381_(VISUAL_ENABLED, spec.visuals()); f_19804_.m_135381_(VISUAL_INTENSITY, spec.visualIntensity());
		f_19804_.m_135381_(DISSOLVE_TICKS, spec.dissolveTicks()); f_19804_.m_135381_(TRAIL_AGE_TICKS, spec.trailAgeTicks());
		updateOrientation();
	}
	/**
	 * Defaults for every synced field; a needle that is never configured stays FLYING with scene
	 * -1 and a 40-tick flight, so isStreamsVisual is true for it.
	 */
	@Override protected void m_8097_() { f_19804_.m_135372_(AIM_YAW, 0F); f_19804_.m_135372_(AIM_PITCH, 0F); f_19804_.m_135372_(ROLL, 0F); f_19804_.m_135372_(CHARGE_Q, 0F); f_19804_.m_135372_(SINGLE_STREAM, false); f_19804_.m_135372_(RELEASE_AT, 0L); f_19804_.m_135372_(FLIGHT_TICKS, 40); f_19804_.m_135372_(OWNER_ENTITY_ID, -1); f_19804_.m_135372_(SCENE_ENTITY_ID, -1); f_19804_.m_135372_(STREAMS_CAST, false); f_19804_.m_135372_(STREAM_INDEX, 0); f_19804_.m_135372_(PHASE, FLYING); f_19804_.m_135372_(PHASE_AT, -1L); f_19804_.m_135372_(VISUAL_ENABLED, true); f_19804_.m_135372_(VISUAL_INTENSITY, 1F); f_19804_.m_135372_(DISSOLVE_TICKS, 14); f_19804_.m_135372_(TRAIL_AGE_TICKS, 60); }
	/**
	 * Looks up this needle's live cast; null on the client or when the procedure returns no cast
	 * for these ids, which the tick turns into a dissolve.
	 */
	private ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access() { return m_9236_() instanceof ServerLevel serverLevel ? ModuleYujiMultiPiercingBloodProcedure.lookupNeedleCast(serverLevel, ownerId, castId, streamIndex, m_20148_()) : null; }
	/**
	 * Server tick dispatches on phase: dissolve, swarm and guard each return early, and only
	 * flying needles reach simulateFlightStep with their age from RELEASE_AT. Any exception or
	 * error dissolves the needle, aborts the whole cast and is logged. On the client only pose and
	 * culling bounds are updated.
	 */
	@Override public void m_8119_() {
		super.m_8119_();
		if (m_9236_().m_5776_()) { tickClientPose(); visualCulling = calculateVisualCulling(); return; }
		try {
			ServerLevel level = (ServerLevel)m_9236_();
			if (!level.m_143340_(m_20183_())) { discardWithReason("chunk-not-ticking"); return; }
			if (getPhase() == DISSOLVE) { tickDissolve(level); return; }
			if (getPhase() == SWARM) {
				if (swarmTick == level.m_46467_()) return; swarmTick = level.m_46467_();
				if (swarmController != null && swarmController.test(this)) return; beginDissolve("swarm-ended"); return;
			}
			if (getPhase() == GUARD) {
				if (guardController != null && guardController.test(this)) return;
				beginDissolve("shield-ended"); return;
			}
			ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access = access();
			if (access == null) { beginDissolve("access-null:" + ModuleYujiMultiPiercingBloodProcedure.needleLookupFailure(level, ownerId, castId, streamIndex, m_20148_())); return; }
			// The age passed here equals now minus release time by construction, which
			// simulateFlightStep re-checks.
			long now = m_9236_().m_46467_(); simulateFlightStep(access, (int)(now - getReleaseAt()));
		} catch (RuntimeException | Error error) {
			beginDissolve("tick-exception");
			ModuleYujiMultiPiercingBloodProcedure.abortNeedleCast(ownerId, castId);
			JujutsucraftaddonMod.LOGGER.error("Blood Needle tick failed; cast removed", error);
		}
	}

	/**
	 * Advances a flying needle by exactly one game tick. The ordered guards dissolve it when the
	 * cast, the age clock or tick continuity disagree, and return silently when it is not flying,
	 * removed, or already stepped this tick. It then locks or searches for a target, steers, picks
	 * a speed, keeps ground clearance, sweeps the segment for entity entries before the first
	 * block, resolves them in entry order, and handles any block hit last.
	 */
	public void simulateFlightStep(ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access, int requestedAge) {
		if (!(m_9236_() instanceof ServerLevel level)) return;
		long now = level.m_46467_();
		if (!level.m_143340_(m_20183_())) { discardWithReason("chunk-not-ticking"); return; }
		if (getPhase() == DISSOLVE) { tickDissolve(level); return; }
		if (access == null) { beginDissolve("step-access-null:" + ModuleYujiMultiPiercingBloodProcedure.needleLookupFailure(level, ownerId, castId, streamIndex, m_20148_())); return; }
		if (!access.matches(this)) { beginDissolve("access-mismatch"); return; }
		// Returning here instead of dissolving lets both the entity tick and an outside caller
		// request the same step; only the first one runs.
		if (getPhase() != FLYING || m_213877_() || lastSimulatedGameTime == now) return;
		if (requestedAge != now - getReleaseAt()) { beginDissolve("age-clock-mismatch"); return; }
		if (requestedAge < 0) { beginDissolve("negative-age"); return; }
		// A missed tick would leave the flight state stale, so the needle ends rather than jumping
		// ahead.
		if (lastSimulatedGameTime != Long.MIN_VALUE && now - lastSimulatedGameTime != 1L) { beginDissolve("simulation-gap"); return; }
		// A first step that arrives late is simulated from age zero.
		boolean recoverFirstStep = lastSimulatedGameTime == Long.MIN_VALUE && requestedAge != 0 && requestedAge < access.spec().flightTicks();
		if (recoverFirstStep) ModuleYujiMultiPiercingBloodProcedure.debugLog("step-zero-recovered needle={} age={}", m_19879_(), requestedAge);
		// Example: a first step at age 3 with 40 flight ticks runs as age 0; a first step at age
		// 40 or later is not recovered and times out below.
		int flightAge = recoverFirstStep ? 0 : requestedAge;
		lastSimulatedGameTime = now; ModuleYujiMultiPiercingBloodProcedure.FlightSpec spec = access.spec(); LivingEntity caster = access.caster();
		// Age 40 of a 40-tick flight leaves zero remaining ticks and dissolves.
		remainingFlightTicks = Math.max(0, spec.flightTicks() - flightAge); if (remainingFlightTicks == 0) { beginDissolve("flight-timeout"); return; }
		// Targets whose box no longer contains the needle become hittable again; ids that no
		// longer resolve to a living entity are dropped too.
		contactResolved = false; insideTargets.removeIf(id -> !(level.m_8791_(id) instanceof LivingEntity living) || !living.m_20191_().m_82390_(m_20182_()));
		LivingEntity target = resolveLockedTarget(level, access); Vec3 mergePoint = access.mergePoint(this);
		// Steering needs the launch's straight phase over, either straight window ended, and no
		// fork in progress.
		boolean maySteer = flightAge >= spec.straightTicks() && (now >= straightUntil || now >= contactSteerAt) && now >= forkUntil;
		// Searches at most every 5 ticks; a non-empty candidate list refreshes lastEnemyAt even
		// while a lock is held.
		if (now >= nextSearchAt) {
			nextSearchAt = now + 5L;
			List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
				new AABB(m_20182_(), m_20182_()).m_82400_(spec.retargetRadius()), candidate -> eligibleEnemy(access, candidate)
					&& hasVisibleTarget(level, access, candidate)).stream()
				// The last contacted target sorts last; then the smallest turn, the nearest, and the UUID.
				.sorted(Comparator.comparing((LivingEntity candidate) -> candidate.m_20148_().equals(lastTargetId))
					.thenComparingDouble(this::targetAngle).thenComparingDouble(candidate -> m_20182_().m_82557_(targetCenter(candidate)))
					.thenComparing(LivingEntity::m_20148_)).toList();
			if (!candidates.isEmpty()) lastEnemyAt = now;
			// A new lock is taken only when nothing is locked, steering is allowed, retargeting is
			// on and the retarget budget is not spent; retargetMax 0 means no limit. The first
			// available candidate in sort order wins, and event 61 restarts the flash on clients.
			if (target == null && targetId == null && maySteer && spec.retargetEnabled() && (spec.retargetMax() == 0 || retargets < spec.retargetMax())) {
				target = candidates.stream().filter(candidate -> targetAvailable(level, access, candidate)).findFirst().orElse(null);
				if (target != null) { targetId = target.m_20148_(); targetSeenAt = now; retargets++; level.m_7605_(this, (byte) 61); }
			}
		}
		// A lock counts as seeing an enemy even when resolveLockedTarget returned null this step.
		if (targetId != null) lastEnemyAt = now;
		// Example: grace 20 and last enemy at tick 100 dissolve the needle at tick 120.
		if (now - lastEnemyAt >= spec.noTargetGraceTicks()) { beginDissolve("no-target-grace"); return; }
		Vec3 beforeSteering = direction;
		if (maySteer) {
			// A merge point overrides homing: the needle turns toward it with the turn limit
			// divided by 1.8.
			if (mergePoint != null)
				direction = turnTowards(direction, normalizeOr(mergePoint.m_82546_(m_20182_()), direction), spec.maxTurnRadians() / 1.8);
			else if (target != null) {
				double distance = m_20182_().m_82554_(targetCenter(target));
				double aimSpeed = ModuleYujiVisualMath.piercingHomingSpeed(spec.cruiseSpeed(), distance, ModuleYujiVisualMath.piercingTurnLimit(spec.maxTurnRadians(), distance * distance), spec.approachSpeedFactor(), spec.cruiseSpeed(), spec.curveMinSpeedRatio());
				// Leads the target by its velocity at the expected approach speed, with the lead
				// capped by targetLeadMax.
				ModuleYujiVisualMath.Point lead = ModuleYujiVisualMath.piercingLeadTarget(point(m_20182_()), point(targetCenter(target)), point(target.m_20184_()), aimSpeed, spec.targetLeadMax());
				Vec3 desired = normalizeOr(new Vec3(lead.x(), lead.y(), lead.z()).m_82546_(m_20182_()), direction);
				// right and up form a frame around the launch direction; a vertical launch has no
				// horizontal cross product, so right falls back to +X.
				Vec3 right = normalizeOr(launchDirection.m_82537_(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
				Vec3 up = right.m_82537_(launchDirection).m_82541_();
				ModuleYujiVisualMath.Point fan = ModuleYujiVisualMath.piercingFanDirection(point(launchDirection), point(desired), point(right), point(up), streamIndex, spec.streamCount(), spec.fanDegrees(), flightAge);
				double distanceSquared = m_20182_().m_82557_(targetCenter(target));
				// Within 3 blocks (distance squared 9) the needle aims straight at the lead point;
				// farther out it follows its per-stream fan direction so the streams spread apart.
				Vec3 steeringTarget = distanceSquared <= 9.0 ? desired : new Vec3(fan.x(), fan.y(), fan.z());
				direction = turnTowards(direction, steeringTarget, ModuleYujiVisualMath.piercingTurnLimit(spec.maxTurnRadians(), distanceSquared));
			} else {
				// With no merge point and no target the needle hunts around the caster, held
				// within leashRadius.
				ModuleYujiVisualMath.Point hunt = ModuleYujiVisualMath.piercingHuntDirection(point(direction), point(m_20182_()), point(caster.m_20182_()), point(caster.m_20154_()), streamIndex, spec.leashRadius(), spec.huntTurnRadians());
				direction = new Vec3(hunt.x(), hunt.y(), hunt.z());
			}
		}
		Vec3 previous = m_20182_();
		// Speed comes from the launch-to-cruise curve, then at most one override applies in this
		// order: the straight window's saved speed, fork speed, the merge approach (capped at the
		// distance so the needle stops on the merge point) and the homing approach.
		double speed = ModuleYujiVisualMath.piercingFlightSpeed(flightAge, spec.straightTicks(), launchSpeed, spec.cruiseSpeed());
		if (now < straightUntil && now < contactSteerAt) speed = straightSpeed;
		else if (now < forkUntil) speed = forkSpeed;
		else if (maySteer && mergePoint != null) { double distance = m_20182_().m_82554_(mergePoint); speed = Math.min(distance, ModuleYujiVisualMath.piercingApproachSpeed(speed, distance, spec.maxTurnRadians() / 1.8, spec.approachSpeedFactor())); }
		else if (maySteer && target != null) { double distanceSquared = m_20182_().m_82557_(targetCenter(target)); speed = ModuleYujiVisualMath.piercingHomingSpeed(speed, Math.sqrt(distanceSquared), ModuleYujiVisualMath.piercingTurnLimit(spec.maxTurnRadians(), distanceSquared), spec.approachSpeedFactor(), spec.cruiseSpeed(), spec.curveMinSpeedRatio()); }
		// The floor is the higher of the ground below the current and the forecast horizontal position.
		double floor = groundHeight(level, previous);
		// The forecast moves only horizontally, so the ground check looks below where the needle
		// is heading, not along its dive.
		Vec3 forecast = previous.m_82520_(direction.f_82479_ * speed, 0, direction.f_82481_ * speed); double ahead = Double.NaN;
		if (isSegmentLoaded(level, previous, forecast)) ahead = groundHeight(level, forecast);
		if (Double.isFinite(ahead)) floor = Double.isFinite(floor) ? Math.max(floor, ahead) : ahead;
		double clearance = spec.minGroundClearance();
		// Near a target (within 3 blocks) with diving allowed, clearance drops to the target
		// center's height above the floor, at least 0.12: floor 64, target center 64.9 and
		// clearance 1.5 give 0.9.
		if (target != null && spec.targetDiveAllowed() && previous.m_82557_(targetCenter(target)) <= 9.0 && Double.isFinite(floor)) clearance = Math.min(clearance, Math.max(0.12, targetCenter(target).f_82480_ - floor));
		// If the step would end below floor plus clearance, the heading is bent away from the
		// ground using the pre-steering heading as reference.
		if (Double.isFinite(floor) && previous.f_82480_ + direction.f_82480_ * speed < floor + clearance) {
			ModuleYujiVisualMath.Point safe = ModuleYujiVisualMath.piercingGroundDirection(point(beforeSteering), point(direction), previous.f_82480_ - floor, clearance, speed, spec.groundTurnRadians());
			direction = new Vec3(safe.x(), safe.y(), safe.z());
		}
		stepSpeed = speed; Vec3 next = previous.m_82549_(direction.m_82490_(speed));
		// The step may not end below floor plus clearance, but is never lifted above the previous
		// height: previous y 65, floor 64 and clearance 1.5 keep the next y at 65 or above.
		if (Double.isFinite(floor)) next = new Vec3(next.f_82479_, Math.max(next.f_82480_, Math.min(previous.f_82480_, floor + clearance)), next.f_82481_);
		// Leaving loaded chunks discards the needle outright instead of dissolving it.
		if (!isSegmentLoaded(level, previous, next)) { discardWithReason("flight-chunk-unloaded"); return; }
		BlockHitResult blockHit = level.m_45547_(new ClipContext(previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		// blockEntry is the hit's fraction of the segment: a hit 0.5 blocks into a 2-block step
		// gives 0.25; with no hit it is infinite, so every entity entry qualifies.
		double blockEntry = blockHit.m_6662_() == HitResult.Type.BLOCK ? previous.m_82554_(blockHit.m_82450_()) / Math.max(1.0E-12, previous.m_82554_(next)) : Double.POSITIVE_INFINITY;
		record Contact(LivingEntity target, double entry) {}
		List<Contact> contacts = new ArrayList<>();
		AABB sweptBox = new AABB(previous, next).m_82400_(spec.contactInflate() + 1.0E-7);
		// The broad phase uses the segment's box inflated by contactInflate; while merging nothing
		// is collected, and targets still inside or on rehit cooldown are skipped.
		for (LivingEntity candidate : level.m_6443_(LivingEntity.class, sweptBox, enemy -> mergePoint == null && access.isValidTarget(enemy)
				&& access.canRetargetTo(enemy.m_20148_()) && !insideTargets.contains(enemy.m_20148_()) && rehitReady(access, enemy.m_20148_()))) {
			AABB box = candidate.m_20191_().m_82400_(spec.contactInflate());
			double entry = ModuleYujiVisualMath.piercingSegmentEntry(point(previous), point(next), new ModuleYujiVisualMath.Point(box.f_82288_, box.f_82289_, box.f_82290_), new ModuleYujiVisualMath.Point(box.f_82291_, box.f_82292_, box.f_82293_));
			// Only entries within this step and strictly before the block hit count as contacts.
			if (Double.isFinite(entry) && entry >= 0 && entry <= 1 && entry < blockEntry - 1.0E-9) {
				// Without line of sight the inflated box is not trusted; the actual box must be entered before any block.
				if (spec.contactInflate() > 0 && !hasVisibleTarget(level, access, candidate)) {
					AABB actual = candidate.m_20191_();
					double actualEntry = ModuleYujiVisualMath.piercingSegmentEntry(point(previous), point(next), new ModuleYujiVisualMath.Point(actual.f_82288_, actual.f_82289_, actual.f_82290_), new ModuleYujiVisualMath.Point(actual.f_82291_, actual.f_82292_, actual.f_82293_));
					if (!Double.isFinite(actualEntry) || actualEntry > 1 || actualEntry >= blockEntry - 1.0E-9) continue;
					entry = actualEntry;
				}
				contacts.add(new Contact(candidate, entry));
			}
		}
		// Sorting by entry with the UUID as tiebreak gives a fixed resolution order for equal
		// entries.
		contacts.sort(Comparator.comparingDouble(Contact::entry).thenComparing(contact -> contact.target().m_20148_()));
		for (Contact contact : contacts) {
			// A resolved contact may discard, merge or reassign the needle, so its state is
			// rechecked before and after each one.
			if (m_213877_() || !access.matches(this)) return;
			if (isStreamsVisual()) level.m_7605_(this, (byte) 65);
			// The contact point is the segment interpolated at the entry fraction.
			access.resolveContact(this, contact.target(), previous.m_165921_(next, contact.entry()));
			if (m_213877_() || !access.matches(this)) return;
		}
		// Block handling runs after entity contacts: a side face with a granted bounce reflects, a
		// top or bottom face slides the needle along it, and a side face without a bounce switches
		// to hunting and still moves to next.
		if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
			if (isStreamsVisual()) level.m_7605_(this, (byte) 65);
			access.resolveBlock(this, blockHit);
			if (m_213877_() || getPhase() != FLYING || !access.matches(this)) return;
			if (blockHit.m_82434_() != Direction.UP && blockHit.m_82434_() != Direction.DOWN && access.claimWallBounce(this)) {
				Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_()); ModuleYujiVisualMath.Point reflected = ModuleYujiVisualMath.piercingReflect(point(direction), point(normal));
				direction = new Vec3(reflected.x(), reflected.y(), reflected.z()); Vec3 outside = blockHit.m_82450_().m_82549_(normal.m_82490_(0.02));
				if (!isSegmentLoaded(level, previous, outside)) { discardWithReason("bounce-chunk-unloaded"); return; }
				// Lands 0.02 outside the face, then flies straight at the same speed for
				// pierceStraightTicks; contactSteerAt is reset so only straightUntil ends this
				// window.
				moveFront(outside, previous); m_20256_(direction.m_82490_(speed)); straightUntil = now + spec.pierceStraightTicks() + 1; contactSteerAt = Long.MAX_VALUE; straightSpeed = speed;
			} else if (blockHit.m_82434_() == Direction.UP || blockHit.m_82434_() == Direction.DOWN) {
				boolean ground = blockHit.m_82434_() == Direction.UP;
				ModuleYujiVisualMath.Point safe = ModuleYujiVisualMath.piercingSurfaceDirection(point(beforeSteering), point(direction), ground, spec.groundTurnRadians());
				// Lands 0.02 above a floor or below a ceiling before sliding along it.
				direction = new Vec3(safe.x(), safe.y(), safe.z()); Vec3 outside = blockHit.m_82450_().m_82520_(0, ground ? 0.02 : -0.02, 0);
				if (!isSegmentLoaded(level, previous, outside)) { discardWithReason("surface-chunk-unloaded"); return; }
				moveFront(outside, previous); m_20256_(direction.m_82490_(speed));
			} else {
				ModuleYujiVisualMath.Point hunt = ModuleYujiVisualMath.piercingHuntDirection(point(direction), point(m_20182_()), point(caster.m_20182_()), point(caster.m_20154_()), streamIndex, spec.leashRadius(), spec.huntTurnRadians());
				direction = new Vec3(hunt.x(), hunt.y(), hunt.z());
				moveFront(next, previous); m_20256_(direction.m_82490_(speed));
			}
			// Returns here so the plain move after this block does not run a second time.
			access.emitFlightParticle(this); return;
		}
		moveFront(next, previous); access.emitFlightParticle(this);
	}

	// Height of an upward-facing block surface up to four blocks below, or NaN.
	private double groundHeight(ServerLevel level, Vec3 point) {
		Vec3 bottom = point.m_82520_(0, -4.0, 0);
		if (!isSegmentLoaded(level, point, bottom)) return Double.NaN;
		BlockHitResult hit = level.m_45547_(new ClipContext(point, bottom, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		// Only an upward face counts; hitting a side or bottom face first yields NaN, which
		// callers treat as no floor.
		return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP ? hit.m_82450_().f_82480_ : Double.NaN;
	}

	/**
	 * The starting multiplier is at least 1: 0.5 becomes 1.
	 */
	public void setInitialDamageMult(double mult) { damageMult = Math.max(1, mult); }
	public double getDamageMult() { return damageMult; }
	public UUID getOwnerId() { return ownerId; }
	public long getLastSplitAt() { return lastSplitAt; }
	/**
	 * Forking and merging both wait for the fork and straight windows to end.
	 */
	public boolean canFork(long now) { return now >= forkUntil && now >= straightUntil; }
	/**
	 * After a fork, merging waits for a hit or for cooldown ticks since the split; a needle that
	 * never forked may merge as soon as canFork allows.
	 */
	public boolean canMerge(long now, int cooldown) { return canFork(now) && (!hasForked || hitsSinceFork > 0 || now - lastSplitAt >= cooldown); }
	/**
	 * True once the single stream has hit the same target at least hits times in a row.
	 */
	public boolean readyForRhythmSplit(UUID target, int hits) { return f_19804_.m_135370_(SINGLE_STREAM) && target != null && target.equals(mergedHitTarget) && mergedHits >= hits; }
	/**
	 * Every hit counts toward hitsSinceFork; the streak counts only for a single stream and
	 * restarts at 1 on a new target: hits on A, A, B leave a streak of 1 on B.
	 */
	public void confirmedHit(UUID target) { hitsSinceFork++; if (!f_19804_.m_135370_(SINGLE_STREAM)) return; mergedHits = target.equals(mergedHitTarget) ? mergedHits + 1 : 1; mergedHitTarget = target; }
	/**
	 * Folds other into this needle when both share cast and owner and neither is removed: damage
	 * adds up to cap (1.5 + 1 with cap 2 gives 2), contact times keep the later value per target,
	 * and straight windows take the later end. The result becomes a single stream with a reset
	 * streak and event 64. The other needle's claim is read before it is discarded and then passed
	 * to the lease.
	 */
	public void absorbMerged(ModuleYujiBloodNeedleEntity other, double cap, ModuleYujiEntityBudget.Lease lease) {
		if (m_9236_().m_5776_() || other == this || other.m_213877_() || m_213877_() || castId == null || !castId.equals(other.castId) || !ownerId.equals(other.ownerId)) return;
		damageMult = Math.min(cap, damageMult + other.damageMult); other.lastContacts.forEach((id, time) -> lastContacts.merge(id, time, Math::max));
		insideTargets.addAll(other.insideTargets); retargets = Math.max(retargets, other.retargets); lastEnemyAt = Math.max(lastEnemyAt, other.lastEnemyAt);
		straightUntil = Math.max(straightUntil, other.straightUntil); contactSteerAt = Math.max(contactSteerAt, other.contactSteerAt); mergedHits = 0; mergedHitTarget = null;
		f_19804_.m_135381_(SINGLE_STREAM, true); m_9236_().m_7605_(this, (byte) 64);
		ModuleYujiEntityBudget.Claim released = other.entityClaim; other.discardWithReason("merged"); lease.recycleReleased(released);
	}
	public LivingEntity currentTarget(ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access) { return access != null && access.matches(this) && m_9236_() instanceof ServerLevel level ? resolveLockedTarget(level, access) : null; }
	public boolean canAcquireTarget(ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access, LivingEntity target) { return access != null && m_9236_() instanceof ServerLevel level && targetAvailable(level, access, target); }
	/**
	 * Copies the parent's contact, targeting and window state into a new child, then forks it.
	 * Setting lastSimulatedGameTime to now makes the child skip simulation this tick and step next
	 * tick without a gap.
	 */
	public void prepareForkChild(ModuleYujiBloodNeedleEntity parent, double mult, long now, int ticks, double degrees) { lastSimulatedGameTime = now; lastContacts.putAll(parent.lastContacts); insideTargets.addAll(parent.insideTargets); lastTargetId = parent.lastTargetId; retargets = parent.retargets; straightUntil = parent.straightUntil; contactSteerAt = parent.contactSteerAt; straightSpeed = parent.straightSpeed; nextSearchAt = parent.nextSearchAt; targetSeenAt = parent.targetSeenAt; lastEnemyAt = parent.lastEnemyAt; m_20256_(parent.m_20184_()); beginFork(mult, now, ticks, degrees); }
	/**
	 * Starts a fork window: damage is set rather than added, the merge streak resets, and the
	 * heading is rotated by degrees. forkSpeed keeps the current velocity magnitude until
	 * forkUntil: now 200 and ticks 3 hold fork speed through tick 203.
	 */
	public void beginFork(double mult, long now, int ticks, double degrees) { damageMult = mult; hasForked = true; mergedHits = 0; mergedHitTarget = null; hitsSinceFork = 0; lastSplitAt = now; forkUntil = now + ticks + 1; m_9236_().m_7605_(this, (byte) 62); f_19804_.m_135381_(SINGLE_STREAM, false); ModuleYujiVisualMath.Point fork = ModuleYujiVisualMath.piercingForkDirection(point(direction), degrees); direction = new Vec3(fork.x(), fork.y(), fork.z()); forkSpeed = m_20184_().m_82553_(); m_20256_(direction.m_82490_(forkSpeed)); updateOrientation(); f_19812_ = true; }
	/**
	 * A target never contacted reads as Long.MIN_VALUE, the oldest possible contact time.
	 */
	private boolean rehitReady(ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access, UUID id) { return ModuleYujiVisualMath.piercingRehitReady(m_9236_().m_46467_(), lastContacts.getOrDefault(id, Long.MIN_VALUE), access.spec().rehitCooldownTicks()); }
	/**
	 * Angle in radians between the heading and the direction to the target center; the dot product
	 * is clamped so rounding cannot push acos out of range.
	 */
	private double targetAngle(LivingEntity target) { return Math.acos(Mth.m_14008_(direction.m_82526_(normalizeOr(targetCenter(target).m_82546_(m_20182_()), direction)), -1, 1)); }
	private boolean targetAvailable(ServerLevel level, ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access, LivingEntity target) {
		return eligibleEnemy(access, target) && !insideTargets.contains(target.m_20148_()) && rehitReady(access, target.m_20148_()) && hasVisibleTarget(level, access, target);
	}
	private boolean eligibleEnemy(ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access, LivingEntity target) {
		// Distance is measured to the body center and compared squared: radius 8 accepts up to 64.
		return access.isValidTarget(target) && access.canRetargetTo(target.m_20148_()) && m_20182_().m_82557_(targetCenter(target)) <= access.spec().retargetRadius() * access.spec().retargetRadius();
	}
	private boolean hasVisibleTarget(ServerLevel level, ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access, LivingEntity target) {
		// Line of sight runs from the needle to the target center; a path through unloaded chunks
		// counts as not visible.
		return isSegmentLoaded(level, m_20182_(), targetCenter(target)) && level.m_45547_(new ClipContext(m_20182_(), targetCenter(target), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, access.caster())).m_6662_() != HitResult.Type.BLOCK;
	}
	/**
	 * Returns the lock only when the target is valid, visible, not inside and off cooldown; in the
	 * last two cases the lock is kept. A hidden target keeps the lock without being returned until
	 * targetMemoryTicks since last sight; then, or when it is gone or ineligible, the lock clears.
	 * Example: memory 10 and last seen at tick 50 clear it at tick 60.
	 */
	private LivingEntity resolveLockedTarget(ServerLevel level, ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access) {
		if (targetId == null) return null;
		if (level.m_8791_(targetId) instanceof LivingEntity target && eligibleEnemy(access, target)) {
			if (hasVisibleTarget(level, access, target)) { targetSeenAt = level.m_46467_(); return insideTargets.contains(targetId) || !rehitReady(access, targetId) ? null : target; }
			if (level.m_46467_() - targetSeenAt < access.spec().targetMemoryTicks()) return null;
		}
		targetId = null; return null;
	}
	// True when every chunk spanned by the segment is loaded.
	public static boolean isSegmentLoaded(ServerLevel level, Vec3 from, Vec3 to) {
		// Only x and z matter. Padding scaled by the span pulls boundary points into neighbouring
		// chunks; x from 15.99 to 16.5 spans chunks 0 and 1.
		double padding = 1.0E-7 * Math.max(1, Math.max(Math.abs(to.f_82479_ - from.f_82479_), Math.abs(to.f_82481_ - from.f_82481_)));
		int minX = Mth.m_14107_(Math.min(from.f_82479_, to.f_82479_) - padding) >> 4, maxX = Mth.m_14107_(Math.max(from.f_82479_, to.f_82479_) + padding) >> 4;
		int minZ = Mth.m_14107_(Math.min(from.f_82481_, to.f_82481_) - padding) >> 4, maxZ = Mth.m_14107_(Math.max(from.f_82481_, to.f_82481_) + padding) >> 4;
		for (int chunkX = minX; chunkX <= maxX; chunkX++) for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
		return true;
	}
	/**
	 * Records a pierce: cooldown time, inside set, last target and grace reset, and drops the
	 * lock. The needle then flies straight at its current step speed: now 100, pierceStraightTicks
	 * 4 and retargetDelayTicks 2 give straightUntil 105 and contactSteerAt 103, so steering and
	 * the next search resume at 103.
	 */
	public boolean claimTargetContact(ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access, UUID target) {
		if (m_213877_() || getPhase() != FLYING || !access.matches(this) || !access.canRetargetTo(target) || insideTargets.contains(target) || !rehitReady(access, target)) return false;
		long now = m_9236_().m_46467_(); lastContacts.put(target, now); insideTargets.add(target); lastTargetId = target; lastEnemyAt = now; targetId = null;
		straightUntil = now + access.spec().pierceStraightTicks() + 1; straightSpeed = stepSpeed; contactSteerAt = now + access.spec().retargetDelayTicks() + 1; nextSearchAt = contactSteerAt; return true;
	}
	/**
	 * Grants at most one contact per flight step, since contactResolved is reset at the start of
	 * each step.
	 */
	public boolean claimContact(ModuleYujiMultiPiercingBloodProcedure.NeedleCastAccess access) { if (m_213877_() || getPhase() != FLYING || contactResolved || !access.matches(this)) return false; contactResolved = true; return true; }
	/**
	 * Adds the move to travelled, places the needle at next and uses the move as its velocity.
	 */
	private void moveFront(Vec3 next, Vec3 previous) { travelled += previous.m_82554_(next); m_6034_(next.f_82479_, next.f_82480_, next.f_82481_); m_20256_(next.m_82546_(previous)); f_19812_ = true; updateOrientation(); }
	/**
	 * Yaw is atan2(x, z) in degrees, so a +X heading gives 90; pitch is the negated asin of y, so
	 * straight up gives -90. Roll is 30 per stream index plus 30 per block travelled: index 2
	 * after 1.5 blocks gives 105.
	 */
	private void updateOrientation() { f_19804_.m_135381_(AIM_YAW, (float)Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_))); f_19804_.m_135381_(AIM_PITCH, (float)-Math.toDegrees(Math.asin(Mth.m_14008_(direction.f_82480_, -1D, 1D)))); f_19804_.m_135381_(ROLL, (float)(streamIndex * 30 + travelled * 30D)); }
	/**
	 * Switches to DISSOLVE once; in a non-ticking chunk the needle is discarded instead. It drops
	 * the lock, controllers and inside set, tells both feedbacks, keeps 12% of velocity and runs
	 * the first dissolve tick at once; tickDissolve's per-tick guard stops a repeat in the same
	 * game tick.
	 */
	public void beginDissolve(String reason) {
		if (m_9236_().m_5776_() || m_213877_() || getPhase() == DISSOLVE) return;
		if (m_9236_() instanceof ServerLevel level && !level.m_143340_(m_20183_())) { discardWithReason("chunk-not-ticking"); return; }
		ModuleYujiMultiPiercingBloodProcedure.debugLog("dissolve needle={} cast={} reason={} age={} ticks={} trailTicks={}", m_19879_(), castId, reason, m_9236_().m_46467_() - getReleaseAt(), getDissolveTicks(), getTrailAgeTicks());
		targetId = null; guardController = null; swarmController = null; insideTargets.clear(); f_19804_.m_135381_(PHASE, DISSOLVE); f_19804_.m_135381_(PHASE_AT, m_9236_().m_46467_());
		if (flightSpec != null) flightSpec.feedback().beginDissolve(m_20148_());
		if (guardFeedback != null) guardFeedback.beginDissolve(m_20148_());
		m_20256_(m_20184_().m_82490_(0.12)); f_19812_ = true;
		if (m_9236_() instanceof ServerLevel level) tickDissolve(level);
	}
	/**
	 * Runs at most once per game tick. While age is below dissolveTicks the needle drifts with
	 * velocity scaled by 0.72 each tick and a 0.025 downward pull, stops 0.01 outside any block it
	 * hits, and emits due drops; afterwards velocity is zero and feedback ends. Discard waits for
	 * the larger of dissolveTicks and trail age plus 2: defaults 14 and 60 give 62 ticks.
	 */
	private void tickDissolve(ServerLevel level) {
		if (m_213877_() || lastDissolveGameTime == level.m_46467_()) return; if (!level.m_143340_(m_20183_())) { discardWithReason("chunk-not-ticking"); return; }
		lastDissolveGameTime = level.m_46467_(); int age = (int)Math.max(0, level.m_46467_() - getPhaseAt());
		if (age < getDissolveTicks()) {
			Vec3 previous = m_20182_(), velocity = m_20184_().m_82490_(0.72).m_82520_(0, -0.025, 0), next = previous.m_82549_(velocity);
			if (!isSegmentLoaded(level, previous, next)) { discardWithReason("dissolve-chunk-unloaded"); return; }
			BlockHitResult hit = level.m_45547_(new ClipContext(previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			if (hit.m_6662_() == HitResult.Type.BLOCK) { next = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.01)); velocity = Vec3.f_82478_; }
			m_6034_(next.f_82479_, next.f_82480_, next.f_82481_); m_20256_(velocity); f_19812_ = true;
			if (flightSpec != null || guardFeedback != null) {
				// Emit up to two due drops per tick; stop once the feedback refuses one.
				ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback dissolveFeedback = guardFeedback != null ? guardFeedback : flightSpec.feedback();
				int total = ModuleYujiVisualMath.piercingDissolveDrops(getVisualIntensity(), getDissolveTicks());
				int due = ModuleYujiVisualMath.piercingDissolveDropsDue(age, getDissolveTicks(), total);
				for (int count = 0; count < 2 && emittedDissolveDrops < due; count++) {
					// Each drop turns by a fixed angle step offset by stream index and starts at
					// one of five points spread backward along the body.
					double angle = emittedDissolveDrops * 2.399963229728653 + streamIndex; double bodyLength = 2.0 * getQScale() * getVisualIntensity();
					Vec3 origin = m_20182_().m_82546_(direction.m_82490_((0.08 + emittedDissolveDrops % 5 * 0.18) * bodyLength * getDissolveScale(0)));
					Vec3 outward = new Vec3(Math.cos(angle) * 0.26, -0.10, Math.sin(angle) * 0.26).m_82490_(getVisualIntensity());
					if (!dissolveFeedback.emitDissolveDrop(level, origin, outward)) break;
					emittedDissolveDrops++;
				}
			}
		} else {
			m_20256_(Vec3.f_82478_); if (flightSpec != null) flightSpec.feedback().endDissolve(m_20148_()); if (guardFeedback != null) guardFeedback.endDissolve(m_20148_());
		}
		if (age >= Math.max(getDissolveTicks(), getTrailAgeTicks() + 2)) discardWithReason("dissolved");
	}
	public int getStreamIndex() { return f_19804_.m_135370_(STREAM_INDEX); } public Vec3 getFlightDirection() { return direction; } public byte getPhase() { return f_19804_.m_135370_(PHASE); }
	public long getPhaseAt() { return f_19804_.m_135370_(PHASE_AT); } public long getReleaseAt() { return f_19804_.m_135370_(RELEASE_AT); }
	public int getFlightTicks() { return f_19804_.m_135370_(FLIGHT_TICKS); } public boolean isVisualEnabled() { return f_19804_.m_135370_(VISUAL_ENABLED); }
	/**
	 * Body scale multiplies swarm shrink, a base 1.3, the single-stream boost and charge: a single
	 * stream at full charge gives 1.3 * 1.5 * 1.15 = 2.2425, and a swarm needle 0.585 * 1.15 =
	 * 0.67275.
	 */
	public float getVisualIntensity() { return f_19804_.m_135370_(VISUAL_INTENSITY); } public float getQScale() { return (isSwarm() ? 0.45F : 1F) * 1.3F * (f_19804_.m_135370_(SINGLE_STREAM) ? 1.5F : 1F) * (0.85F + 0.3F * f_19804_.m_135370_(CHARGE_Q)); }
	/**
	 * Same factors as getQScale, but charge weighs 0.4, so full charge gives 1.25 instead of 1.15.
	 */
	public float getSheathScale() { return (isSwarm() ? 0.45F : 1F) * 1.3F * (f_19804_.m_135370_(SINGLE_STREAM) ? 1.5F : 1F) * (0.85F + 0.4F * f_19804_.m_135370_(CHARGE_Q)); }
	public float getVisualAge(float partial) { return Math.max(0F, m_9236_().m_46467_() - getReleaseAt() + partial); } public float getPhaseAge(float partial) { return Math.max(0F, m_9236_().m_46467_() - getPhaseAt() + partial); }
	public int getDissolveTicks() { return f_19804_.m_135370_(DISSOLVE_TICKS); }
	public float getDissolveProgress(float partial) { return getPhase() == DISSOLVE ? (float) ModuleYujiVisualMath.piercingDissolveProgress(getPhaseAge(partial), getDissolveTicks()) : 0F; }
	public float getDissolveScale(float partial) { return getPhase() == DISSOLVE ? (float) ModuleYujiVisualMath.piercingDissolveScale(getPhaseAge(partial), getDissolveTicks()) : 1F; }
	/**
	 * Fully opaque while flying, guarding or swarming; otherwise fades with dissolve progress.
	 */
	public float getAlpha(float partial) { return isFlyingVisual() ? 1F : 1F - getDissolveProgress(partial); }
	/**
	 * Before the client pose is initialized the synced value is used directly; afterwards the
	 * previous and current client values are blended by partial tick.
	 */
	public float getAimYaw(float partial) { return clientPoseInitialized ? Mth.m_14189_(partial, previousYaw, currentYaw) : f_19804_.m_135370_(AIM_YAW); }
	public float getAimPitch(float partial) { return clientPoseInitialized ? Mth.m_14179_(partial, previousPitch, currentPitch) : f_19804_.m_135370_(AIM_PITCH); }
	public float getRoll(float partial) { return clientPoseInitialized ? Mth.m_14179_(partial, previousRoll, currentRoll) : f_19804_.m_135370_(ROLL); }
	public Vec3 getRenderFront(float partial) { return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()), Mth.m_14139_(partial, f_19856_, m_20189_())); }

	@Override
	public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
		// Buffer the server position, then step toward it over the next client ticks.
		interpolationTarget = new Vec3(x, y, z); interpolationSteps = 3;
	}
	/**
	 * visibleAt is set by markVisualVisible; guard and swarm poses and trails are only tracked
	 * while it is at most 2 ticks old.
	 */
	private long visibleAt = Long.MIN_VALUE; private int visualLod; private Vec3 streamsLastPoint, streamsLastDirection;
	private double streamsSampleArc, streamsPathDistance; private AABB visualCulling;
	public int getVisualLod() { return visualLod; } public void setVisualLod(int lod) { visualLod = lod; }
	public void markVisualVisible() { visibleAt = m_9236_().m_46467_(); }
	/**
	 * Client pose update for guard and swarm appearances. Unless the needle was marked visible
	 * within two ticks, it snaps to any pending server position and drops its trail so it restarts
	 * cleanly when seen again. Otherwise yaw, pitch and roll ease toward the synced values by one
	 * over the remaining steps, a trail sample is added, and the history is trimmed to 32 samples.
	 */
	private void tickClientPose() {
		if (isStreamsVisual()) { tickStreamsClientPose(); return; }
		if (streamsDetailsAt == Long.MIN_VALUE) streamsDetailsAt = m_9236_().m_46467_();
		if (visibleAt == Long.MIN_VALUE || m_9236_().m_46467_() - visibleAt > 2L) {
			if (interpolationTarget != null) { m_6034_(interpolationTarget.f_82479_, interpolationTarget.f_82480_, interpolationTarget.f_82481_); interpolationTarget = null; interpolationSteps = 0; }
			f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_(); history.clear(); renderHistorySize = 0; clientPoseInitialized = false; return;
		}
		f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_(); previousYaw = currentYaw; previousPitch = currentPitch; previousRoll = currentRoll;
		float blend = clientPoseInitialized ? 1F / Math.max(1, interpolationSteps) : 1F;
		currentYaw = Mth.m_14189_(blend, currentYaw, f_19804_.m_135370_(AIM_YAW)); currentPitch = Mth.m_14179_(blend, currentPitch, f_19804_.m_135370_(AIM_PITCH));
		currentRoll = Mth.m_14179_(blend, currentRoll, f_19804_.m_135370_(ROLL));
		if (!clientPoseInitialized) {
			previousYaw = currentYaw; previousPitch = currentPitch; previousRoll = currentRoll; clientPoseInitialized = true;
			// The sample distance recovers travelled from the synced roll: (roll - index * 30) /
			// 30.
			if (!usesGuardAppearance() && !isSwarm() && isFlyingVisual()) history.addLast(new BloodSample(m_20182_(), getVisualAge(0) - 1F, (previousRoll - getStreamIndex() * 30) / 30.0));
		} else if (isFlyingVisual() || !clientTrailEnded) {
			// After flight ends, the last sample's age is capped at the phase change.
			float sampleAge = isFlyingVisual() ? getVisualAge(0) - 1F : Math.min(getVisualAge(0) - 1F, getPhaseAt() - getReleaseAt());
			if (!isFlyingVisual()) while (!history.isEmpty() && history.peekLast().age() > sampleAge) history.removeLast();
			history.addLast(new BloodSample(m_20182_(), sampleAge, (previousRoll - getStreamIndex() * 30) / 30.0));
			if (!isFlyingVisual()) clientTrailEnded = true;
			// Over 32 samples, expired ones go first; otherwise the interior sample whose
			// neighbours are closest in age is removed, keeping the samples spread evenly in time.
			while (history.size() > 32) {
				BloodSample first = history.peekFirst();
				if (first.age() < getVisualAge(0) - getTrailAgeTicks()) { history.removeFirst(); continue; }
				List<BloodSample> samples = new ArrayList<>(history); int removeAt = 1; float smallestSpan = Float.POSITIVE_INFINITY;
				for (int i = 1; i < samples.size() - 1; i++) { float span = samples.get(i + 1).age() - samples.get(i - 1).age(); if (span < smallestSpan) { smallestSpan = span; removeAt = i; } }
				samples.remove(removeAt); history.clear(); history.addAll(samples);
			}
		}
		// Each tick covers an equal share of the gap: three steps move 1/3, then 1/2 of what is
		// left, then the rest.
		if (interpolationTarget != null && interpolationSteps > 0) {
			Vec3 next = m_20182_().m_165921_(interpolationTarget, 1D / interpolationSteps); m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
			if (--interpolationSteps == 0) interpolationTarget = null;
		}
		// Copies the history into the fixed 256-slot array the renderer reads; this path keeps at
		// most 32 samples and pruneStreamsHistory at most 256.
		renderHistorySize = 0; for (BloodSample sample : history) renderHistory[renderHistorySize++] = sample;
	}
	/**
	 * Streams pose update with no visibility gating: samples go through sampleStreamsPoint, which
	 * decides by arc length and turns, and history is pruned by age and count each tick. The first
	 * tick forces one sample, and once flight ends one last forced sample freezes the trail end.
	 */
	private void tickStreamsClientPose() {
		if (streamsDetailsAt == Long.MIN_VALUE) streamsDetailsAt = m_9236_().m_46467_();
		f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_(); previousYaw = currentYaw; previousPitch = currentPitch; previousRoll = currentRoll;
		float blend = clientPoseInitialized ? 1F / Math.max(1, interpolationSteps) : 1F;
		currentYaw = Mth.m_14189_(blend, currentYaw, f_19804_.m_135370_(AIM_YAW)); currentPitch = Mth.m_14179_(blend, currentPitch, f_19804_.m_135370_(AIM_PITCH));
		currentRoll = Mth.m_14179_(blend, currentRoll, f_19804_.m_135370_(ROLL));
		if (!clientPoseInitialized) { previousYaw = currentYaw; previousPitch = currentPitch; previousRoll = currentRoll; clientPoseInitialized = true; sampleStreamsPoint(m_20182_(), true); }
		if (isFlyingVisual() || !clientTrailEnded) sampleStreamsPoint(m_20182_(), !isFlyingVisual());
		if (!isFlyingVisual()) clientTrailEnded = true;
		if (interpolationTarget != null && interpolationSteps > 0) {
			Vec3 next = m_20182_().m_165921_(interpolationTarget, 1D / interpolationSteps); m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
			if (--interpolationSteps == 0) interpolationTarget = null;
		}
		pruneStreamsHistory(); renderHistorySize = 0; for (BloodSample sample : history) renderHistory[renderHistorySize++] = sample;
	}
	/**
	 * Adds the move to the total path distance and records a sample when forced, after 0.75 blocks
	 * of arc, or when the heading turns by more than 4 degrees; a zero-length move adds nothing
	 * unless the history is empty. Sample distance here is the path length, not the roll-based
	 * value.
	 */
	private void sampleStreamsPoint(Vec3 point, boolean force) {
		Vec3 delta = streamsLastPoint == null ? Vec3.f_82478_ : point.m_82546_(streamsLastPoint); double length = Math.sqrt(delta.m_82556_());
		streamsPathDistance += length; streamsSampleArc += length; streamsLastPoint = point;
		Vec3 tangent = length > 1.0E-8 ? delta.m_82490_(1 / length) : streamsLastDirection;
		boolean turn = tangent != null && streamsLastDirection != null && tangent.m_82526_(streamsLastDirection) < Math.cos(Math.toRadians(4));
		if (history.isEmpty() || ((force || streamsSampleArc >= 0.75 || turn) && length > 1.0E-8)) {
			history.addLast(new BloodSample(point, getVisualAge(0) - 1F, streamsPathDistance)); streamsSampleArc = 0; streamsLastDirection = tangent; pruneStreamsHistory();
		}
	}
	/**
	 * Removes the oldest sample while even the third is older than the cutoff, so at most two
	 * stale samples stay ahead of the window and getBloodTrail can interpolate its start.
	 */
	private void pruneStreamsHistory() {
		double cutoff = getStreamsWindowAge(0) - getTrailAgeTicks();
		while (history.size() > 2) { Iterator<BloodSample> it = history.iterator(); it.next(); it.next(); if (it.next().age() >= cutoff) break; history.removeFirst(); }
		// Over the cap, drop the first nearly collinear sample (never the fork point), else the oldest.
		while (history.size() > 256) {
			List<BloodSample> samples = new ArrayList<>(history); int remove = -1;
			for (int i = 1; i < samples.size() - 1; i++) {
				Vec3 samplePoint = samples.get(i).point(); Vec3 incoming = samplePoint.m_82546_(samples.get(i - 1).point()).m_82541_();
				Vec3 outgoing = samples.get(i + 1).point().m_82546_(samplePoint).m_82541_();
				if (!samplePoint.equals(streamsForkPoint) && incoming.m_82526_(outgoing) > Math.cos(Math.toRadians(2.0))) { remove = i; break; }
			}
			if (remove < 0) remove = 0; samples.remove(remove); history.clear(); history.addAll(samples);
		}
	}
	// While dissolving, the trail window stops at the phase change.
	public double getStreamsWindowAge(float partial) { return getPhase() == DISSOLVE ? (double)Math.min(getVisualAge(partial), getPhaseAt() - getReleaseAt()) : (double)getVisualAge(partial); }
	/**
	 * Reads a value from the game-change snapshot, returning fallback when the key is absent.
	 */
	private double legacyTrailValue(String key, double fallback) { return GameChangeManager.getValueSnapshot().getOrDefault(key, fallback); }
	/**
	 * The server always uses the synced value. On the client, streams needles read the configured
	 * value clamped to 10..120 (default 30), and guard-appearance needles the snapshot value
	 * clamped to 20..120 (default 60); others use the synced value. A configured 200 becomes 120.
	 */
	public int getTrailAgeTicks() { if (!m_9236_().m_5776_()) return f_19804_.m_135370_(TRAIL_AGE_TICKS); if (isStreamsVisual()) return Mth.m_14045_(GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.trail_age_ticks", 30), 10, 120); return usesGuardAppearance() ? (int)Mth.m_14008_(legacyTrailValue("module_yuji.multi_piercing_blood.trail_age_ticks", 60.0), 20.0, 120.0) : f_19804_.m_135370_(TRAIL_AGE_TICKS); }
	/**
	 * Returns the samples inside the age window, inserting one interpolated sample exactly at the
	 * cutoff where it cuts a segment: ages 10 and 14 with cutoff 12 give a midpoint at age 12.
	 * While flying, the live render front is appended as the newest point.
	 */
	public List<BloodSample> getBloodTrail(float partial) {
		List<BloodSample> result = new ArrayList<>(); double cutoff = Math.max(0, (isStreamsVisual() ? getStreamsWindowAge(partial) : getVisualAge(partial)) - getTrailAgeTicks()); BloodSample previous = null;
		for (BloodSample sample : history) {
			if (sample.age() >= cutoff) {
				if (previous != null && previous.age() < cutoff && sample.age() > previous.age()) { double t = (cutoff - previous.age()) / (sample.age() - previous.age()); result.add(new BloodSample(previous.point().m_165921_(sample.point(), t), (float)cutoff, Mth.m_14139_(t, previous.distance(), sample.distance()))); }
				result.add(sample);
			} previous = sample;
		}
		if (isFlyingVisual()) result.add(new BloodSample(getRenderFront(partial), getVisualAge(partial), (getRoll(partial) - getStreamIndex() * 30) / 30.0));
		return result;
	}
	/**
	 * Returns the scene entity named by SCENE_ENTITY_ID only when it is live, has style 6, and its
	 * arc count and start plus grid lines match this needle's owner id and release time; any
	 * mismatch gives null.
	 */
	public ModuleYujiVisualEntity getPiercingScene() { Entity candidate = m_9236_().m_6815_(f_19804_.m_135370_(SCENE_ENTITY_ID)); return candidate instanceof ModuleYujiVisualEntity scene && !scene.m_213877_() && scene.getStyle() == 6 && scene.getArcCount() == f_19804_.m_135370_(OWNER_ENTITY_ID) && scene.getStartedAt() + scene.getGridLines() == getReleaseAt() ? scene : null; }
	@Override public AABB m_6921_() { return visualCulling == null ? m_20191_() : visualCulling; }
	/**
	 * Render bounds cover the body, the last move and every trail sample, each inflated by 16;
	 * during the first 4 ticks of flight the scene's box inflated by 3 is added.
	 */
	private AABB calculateVisualCulling() { AABB bounds = m_20191_().m_82400_(16);
		bounds = bounds.m_82367_(new AABB(new Vec3(f_19854_, f_19855_, f_19856_), m_20182_()).m_82400_(16));
		for (BloodSample sample : history) bounds = bounds.m_82367_(new AABB(sample.point(), sample.point()).m_82400_(16));
		ModuleYujiVisualEntity scene = getPiercingScene(); if (isFlyingVisual() && getVisualAge(0) < 4 && scene != null) bounds = bounds.m_82367_(scene.m_20191_().m_82400_(3)); return bounds; }
	/**
	 * Streams visuals apply to every streams cast and to any needle that is neither
	 * guard-appearance nor swarm.
	 */
	public boolean isStreamsVisual() { return isStreamsCast() || (!usesGuardAppearance() && !isSwarm()); }
	/**
	 * A non-finite configured value falls back to 512; otherwise it is clamped to 64..1024.
	 */
	public static double streamsRenderDistance() { double value = GameChangeManager.getValue("module_yuji.multi_piercing_blood.render_distance", 512.0); return Double.isFinite(value) ? Mth.m_14008_(value, 64.0, 1024.0) : 512.0; }
	/**
	 * The argument is compared with the squared range: streams needles at 512 render below 262144,
	 * others below 65536.
	 */
	@Override
	public boolean m_6783_(double distance) { double range = isStreamsVisual() ? streamsRenderDistance() : 256.0D; return distance < range * range; }
	private long streamsFlashAt = Long.MIN_VALUE, streamsDetailsAt = Long.MIN_VALUE;
	/**
	 * Details show a configured delay (default 6 ticks) after the first client tick or the latest
	 * fork, merge or impact event.
	 */
	public boolean streamsDetailsVisible() { return streamsDetailsAt != Long.MIN_VALUE && m_9236_().m_46467_() - streamsDetailsAt >= GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.trail_detail_delay_ticks", 6); }
	/**
	 * Streams needles handle their own events: 62 records a fork point and forces a trail sample,
	 * 63 and 65 record an impact point, 64 only restarts the detail timer, and 61 restarts the
	 * flash. Other events, and every event on guard or swarm needles, go to the superclass.
	 */
	@Override
	public void m_7822_(byte event) {
		if (isStreamsVisual() && (event == 62 || event == 65 || event == 63 || event == 64)) {
			// Uses the buffered server position when one is pending, so the event lands where the
			// server placed the needle.
			streamsDetailsAt = m_9236_().m_46467_(); Vec3 point = interpolationTarget != null ? interpolationTarget : m_20182_();
			if (event == 62) { streamsForkAt = m_9236_().m_46467_(); streamsForkPoint = point; sampleStreamsPoint(point, true); }
			if (event == 65 || event == 63) { streamsImpactAt = m_9236_().m_46467_(); streamsImpactPoint = point; }
		}
		else if (event == 61 && isStreamsVisual()) streamsFlashAt = m_9236_().m_46467_(); else super.m_7822_(event);
	}
	private long streamsImpactAt = Long.MIN_VALUE, streamsForkAt = Long.MIN_VALUE; private Vec3 streamsImpactPoint, streamsForkPoint;
	public Vec3 getStreamsEventPoint(boolean fork) { return fork ? streamsForkPoint : streamsImpactPoint; }
	/**
	 * With no recorded event the age reads as 6.
	 */
	public float getStreamsEventAge(boolean fork, float partial) { long at = fork ? streamsForkAt : streamsImpactAt; return at == Long.MIN_VALUE ? 6F : m_9236_().m_46467_() - at + partial; }
	/**
	 * Fades linearly from 1 to 0 over 3 ticks, counting from release or the last 61 event,
	 * whichever is younger: 1.5 ticks gives 0.5. It is zero outside flight.
	 */
	public float getStreamsFlash(float partial) {
		double age = getVisualAge(partial); if (streamsFlashAt != Long.MIN_VALUE) age = Math.min(age, m_9236_().m_46467_() - streamsFlashAt + partial);
		return isFlyingVisual() ? (float) Math.max(0, 1D - age / 3.0) : 0F;
	}
	@Override public boolean m_6087_() { return false; } @Override public boolean m_6097_() { return false; }
	public void discardWithReason(String reason) { discardReason = reason; m_146870_(); }
	/**
	 * Logs at most once and only on the server; both removal hooks call it.
	 */
	private void logRemoval(String route) { if (m_9236_().m_5776_() || removalLogged) return; removalLogged = true; ModuleYujiMultiPiercingBloodProcedure.debugLog("discard needle={} uuid={} cast={} index={} reason={} route={} age={} tickAge={} phase={}", m_19879_(), m_20148_(), castId, streamIndex, discardReason, route, m_9236_().m_46467_() - getReleaseAt(), f_19797_, getPhase()); }
	@Override public void m_142687_(Entity.RemovalReason reason) { logRemoval(reason.name()); super.m_142687_(reason); releaseEntityClaim(); }
	@Override public void onRemovedFromWorld() { logRemoval("onRemovedFromWorld"); super.onRemovedFromWorld(); releaseEntityClaim(); }
	/**
	 * Closes the budget claim, ends any dissolve feedback and, on the server, reports this stream
	 * index as removed to the procedure.
	 */
	private void releaseEntityClaim() { if (entityClaim != null) entityClaim.close(); if (flightSpec != null) flightSpec.feedback().endDissolve(m_20148_()); if (guardFeedback != null) guardFeedback.endDissolve(m_20148_()); if (!m_9236_().m_5776_()) ModuleYujiMultiPiercingBloodProcedure.needleRemoved(ownerId, castId, streamIndex, m_20148_()); }
	/**
	 * Save and load are empty, so none of the needle's fields are written or restored; the spawn
	 * packet comes from Forge's NetworkHooks.
	 */
	@Override protected void m_7378_(CompoundTag tag) {} @Override protected void m_7380_(CompoundTag tag) {} @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
	/**
	 * motion always loops the fly animation; lifecycle plays dissolve, hit for CONTACT, spawn
	 * during the first 3 ticks of flight, and stops otherwise.
	 */
	@Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "motion", 0, state -> state.setAndContinue(FLY)));
		controllers.add(new AnimationController<>(this, "lifecycle", 0, state -> getPhase() == DISSOLVE ? state.setAndContinue(DISSOLVING) : getPhase() == CONTACT ? state.setAndContinue(HIT) : getPhase() == FLYING && getVisualAge(0) < 3 ? state.setAndContinue(SPAWN) : PlayState.STOP));
	}
	/**
	 * Point half the target's height above its position.
	 */
	private static Vec3 targetCenter(LivingEntity target) { return target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0); }
	private static ModuleYujiVisualMath.Point point(Vec3 v) { return new ModuleYujiVisualMath.Point(v.f_82479_, v.f_82480_, v.f_82481_); }
	/**
	 * Normalizes each vector with the other as fallback before piercingTurn limits the turn to
	 * maximumAngle.
	 */
	private static Vec3 turnTowards(Vec3 current, Vec3 desired, double maximumAngle) { Vec3 from = normalizeOr(current, desired), to = normalizeOr(desired, from); ModuleYujiVisualMath.Point turned = ModuleYujiVisualMath.piercingTurn(point(from), point(to), maximumAngle); return new Vec3(turned.x(), turned.y(), turned.z()); }
	/**
	 * Vectors shorter than 1e-4 count as zero; then the fallback is tried, and finally +Z.
	 */
	private static Vec3 normalizeOr(Vec3 vector, Vec3 fallback) { return vector != null && vector.m_82556_() >= 1.0E-8 ? vector.m_82541_() : fallback != null && fallback.m_82556_() >= 1.0E-8 ? fallback.m_82541_() : new Vec3(0, 0, 1); }
}
