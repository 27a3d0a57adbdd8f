/*
 * Runs one blood-needle swarm cast on the server, driven by a phase number kept in the shared
 * scene tag. The phases are source flight (0), forming (1), producing needles that orbit and dive
 * at aimed targets (2 and 3), returning to guard the caster (6 and 7) and winding down (8); when
 * configureRain is called before fire, the cast instead rains needles around the caster (9). The
 * caller constructs it, may call configureCharge or configureRain, then calls fire once; after
 * that tick runs once per game time while trigger and salvoAt feed in player input. Needles live
 * in the swarm entity's arrow list, while their positions, phase and timings are written into the
 * scene tag and pushed to that entity by sync. All damage comes from one pooled total with a
 * per-target cap, and close discards both entities and releases the entity lease.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiSwarmEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiBloodDamageBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiSwarmMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiSwarmProtection;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Implements AutoCloseable so the owner can end the cast through close, which is idempotent; every
 * failure path in fire, fireRain and tick calls it before returning.
 */
public final class ModuleYujiHomingSwarm implements AutoCloseable {
	public static final String ABILITY_ID = "yuji_homing_swarm";
	private static final String PREFIX = "module_yuji.homing_swarm.";
	public static int configuredLifetimeTicks() {
		// Upper bound for a whole non-rain cast, summed from every timed stage plus the source's
		// flight time: with defaults 2400 + 600 + 100 + 8 + 40 + 8 + ceil(24 / 2) + 8 = 3176
		// ticks. tick closes the cast once game time since "started" reaches the lifetime stored
		// from this.
		return integer("source_lifetime_ticks", 2400, 100, 6000)
				+ integer("protect_ticks", 600, 20, 1200)
				+ integer("return_timeout_ticks", 100, 20, 400)
				+ integer("source_form_ticks", 8, 4, 20)
				+ integer("salvo_ticks", 40, 10, 40)
				+ integer("end_ticks", 8, 3, 20)
				+ (int) Math.ceil(value("source_range", 24.0D, 8.0D, 48.0D)
						/ value("source_speed", 2.0D, 1.0D, 4.0D))
				+ 8;
	}
	/**
	 * Key of the damage type used for every needle hit; damage resolves it against the level's
	 * registry on each hit.
	 */
	private static final ResourceKey<DamageType> DAMAGE_CURSE = ResourceKey.m_135785_(
			Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));
	private final LivingEntity caster;
	private final ServerLevel level;
	private final UUID token;
	private final ModuleYujiEntityBudget.Lease lease;
	private final ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback feedback;
	private final BooleanSupplier active;
	/**
	 * Damage pool for the whole cast. remainingDamage counts it down, and targetCap is a fraction
	 * of it.
	 */
	private final float totalDamage;
	private final float playerCap;
	private final float intensity;
	private final boolean visuals;
	/**
	 * Damage dealt so far per target UUID, compared against totalDamage times targetCap by both
	 * damage and defendAttackers.
	 */
	private final Map<UUID, Float> targetSpent = new HashMap<>();
	/**
	 * One budget per player UUID, created only when a player is first hit.
	 */
	private final Map<UUID, ModuleYujiBloodDamageBudget> playerBudgets = new HashMap<>();
	/**
	 * A block-dust burst waiting to be emitted: where it appears and which block state it shows.
	 */
	private record Dust(Vec3 point, BlockParticleOption particle) {}
	/**
	 * endArrow appends to the back and flushDust drains from the front, so dust the feedback
	 * refuses this tick stays queued for a later tick.
	 */
	private final ArrayDeque<Dust> pendingDust = new ArrayDeque<>();
	/**
	 * Holds settings, phase, timestamps, named points and one "a<index>" entry per needle; every
	 * sync pushes the whole tag to the swarm entity.
	 */
	private final CompoundTag scene = new CompoundTag();
	/**
	 * Visual source entity spawned when phase 0 ends; close discards it.
	 */
	private ModuleYujiVisualEntity source;
	private ModuleYujiSwarmEntity swarm;
	/**
	 * Game time of the last tick that ran, so a second tick call in the same game tick returns at
	 * once.
	 */
	private long lastTick = Long.MIN_VALUE;
	/**
	 * depleted means no further needles will be produced, or in rain spawned; on its own it does
	 * not end the cast.
	 */
	private boolean closed, depleted;
	/**
	 * Cached result of aimedTarget, refreshed at most every two ticks in phases 2 and 3 so the
	 * view ray and entity scan do not run on every tick.
	 */
	private LivingEntity gazeTarget;
	private long gazeAt = Long.MIN_VALUE;
	/**
	 * damageEach is the per-needle share set by configureCharge, and no single hit deals more than
	 * it.
	 */
	private float remainingDamage, damageEach;
	/**
	 * Fraction of totalDamage, bounded to 0.2 to 1.0, that any one target can receive over the
	 * whole cast.
	 */
	private final double targetCap;
	/**
	 * A batch of guarding needles sent at one threat. cost is how many must touch it before it is
	 * removed, and reached counts the ones that did.
	 */
	private static final class InterceptGroup {
		final Entity threat;
		final int cost;
		final List<ModuleYujiSwarmEntity.VirtualArrow> arrows = new ArrayList<>();
		int reached;
		InterceptGroup(Entity threat, int cost) {
			this.threat = threat;
			this.cost = cost;
		}
	}
	/**
	 * Groups still flying toward their threats; they persist across ticks until the threat is
	 * removed, released or left with no needle in flight.
	 */
	private final List<InterceptGroup> interceptGroups = new ArrayList<>();
	/**
	 * UUIDs that have already been given a group. protect skips them when picking new threats, so
	 * each threat gets needles assigned at most once.
	 */
	private final Set<UUID> contactedThreats = new HashSet<>();
	public static int configuredCount() {
		// Needle total for one cast, bounded to 100 to 1000 with a default of 500.
		return integer("swarm_total", 500, 100, 1000);
	}
	/**
	 * Zero when the ability is not registered; otherwise the base cost times the configured
	 * multiplier, floored at zero.
	 */
	public static double configuredCeCost() {
		AbilityRegistry.Ability ability = AbilityRegistry.find(ABILITY_ID);
		return ability == null ? 0.0D : Math.max(0.0F, ability.vanillaCECost()
				* GameChangeManager.getCECostMult(ABILITY_ID));
	}
	/**
	 * Zero when the ability is not registered; otherwise the base cooldown times the configured
	 * multiplier, rounded to whole ticks.
	 */
	public static int configuredCooldownTicks() {
		AbilityRegistry.Ability ability = AbilityRegistry.find(ABILITY_ID);
		return ability == null ? 0 : Math.round(ability.vanillaCooldownTicks()
				* GameChangeManager.getCooldownMult(ABILITY_ID));
	}
	/**
	 * Reads a setting under the module prefix and bounds it to minimum..maximum, so an
	 * out-of-range config value cannot push counts or timings past those limits.
	 */
	private static int integer(String key, int fallback, int minimum, int maximum) {
		return Mth.m_14045_(GameChangeManager.getValueInt(PREFIX + key, fallback), minimum, maximum);
	}
	private static double value(String key, double fallback, double minimum, double maximum) {
		return Mth.m_14008_(GameChangeManager.getValue(PREFIX + key, fallback), minimum, maximum);
	}
	/**
	 * Writes only when the multi-piercing debug flag is on.
	 */
	public static void log(String format, Object... arguments) {
		if (ModuleYujiMultiPiercingBloodProcedure.debugEnabled()) {
			JujutsucraftaddonMod.LOGGER.info("[HomingSwarm] " + format, arguments);
		}
	}
	/**
	 * Fills the scene with bounded settings, a random seed from the caster and the start time in
	 * phase 0, then applies full charge. Nothing is spawned until fire is called.
	 */
	public ModuleYujiHomingSwarm(LivingEntity caster, UUID token,
			ModuleYujiEntityBudget.Lease lease,
			ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback feedback,
			float singleDamage, float playerCap, boolean visuals, float intensity, BooleanSupplier active) {
		this.caster = caster;
		// The caster's level is cast to ServerLevel, so this constructor must only run on the
		// server side.
		level = (ServerLevel) caster.m_9236_();
		this.token = token;
		this.lease = lease;
		this.feedback = feedback;
		this.playerCap = playerCap;
		this.visuals = visuals;
		this.intensity = intensity;
		this.active = active;
		// With a single-needle damage of 10 and the default multiplier of 3, the pool is 30.
		totalDamage = (float) (singleDamage
				* value("swarm_total_mult", 3.0D, 0.5D, 6.0D));
		remainingDamage = totalDamage;
		targetCap = value("strike_target_cap", 1.0D, 0.2D, 1.0D);
		// The seed lets the swarm math give each needle index the same scatter, rain offset and
		// guard orbit point on every tick.
		scene.m_128405_("seed", caster.m_217043_().m_188502_());
		scene.m_128405_("maximum", configuredCount());
		scene.m_128405_("rate", integer("produce_per_tick", 3, 1, 20));
		scene.m_128405_("capacity", integer("orbit_capacity", 250, 50, 400));
		scene.m_128405_("diveRate", integer("dive_rate", 3, 1, 6));
		scene.m_128405_("sourceLifetime", integer("source_lifetime_ticks", 2400, 100, 6000));
		scene.m_128405_("protectTicks", integer("protect_ticks", 600, 20, 1200));
		scene.m_128405_("returnTimeout", integer("return_timeout_ticks", 100, 20, 400));
		scene.m_128405_("endTicks", integer("end_ticks", 8, 3, 20));
		scene.m_128405_("readyPulse", integer("ready_pulse_ticks", 8, 3, 20));
		scene.m_128405_("salvoEnd", integer("salvo_ticks", 40, 10, 40));
		scene.m_128405_("lifetime", configuredLifetimeTicks());
		scene.m_128347_("protectOrbit", value("protect_orbit_radius", 1.6D, 0.6D, 3.0D));
		scene.m_128347_("returnSpeed", value("return_speed", 2.0D, 0.5D, 6.0D));
		scene.m_128405_("form", integer("source_form_ticks", 8, 4, 20));
		scene.m_128405_("rise", integer("rise_ticks", 12, 4, 24));
		scene.m_128347_("radius", value("source_radius", 1.6D, 0.8D, 2.5D));
		scene.m_128347_("speed", value("dive_speed", 3.0D, 2.5D, 6.0D));
		scene.m_128347_("strikeRadius", value("impact_spread", 0.15D, 0.0D, 0.3D));
		// Intensity is stored as zero when visuals are off, so the swarm entity gets no visual
		// strength.
		scene.m_128350_("intensity", visuals ? intensity : 0.0F);
		scene.m_128347_("groundProbe", value("ground_probe_depth", 16.0D, 1.0D, 32.0D));
		// started anchors the overall lifetime and the guard orbit clock, while phaseAt is reset
		// on every transition and gives each phase its age.
		scene.m_128356_("started", level.m_46467_());
		scene.m_128356_("phaseAt", level.m_46467_());
		scene.m_128405_("phase", 0);
		configureCharge(1.0D);
	}
	/**
	 * May be called after construction and before fire to size the source ring by charge. The
	 * per-needle damage uses the pool and the maximum count with a fixed factor of 1.0, so charge
	 * changes only the radius.
	 */
	public void configureCharge(double charge) {
		int maximum = configuredCount();
		scene.m_128405_("maximum", maximum);
		scene.m_128347_("radius", ModuleYujiSwarmMath.chargedRadius(charge,
				value("radius_min", 1.0D, 0.4D, 2.5D),
				value("source_radius", 1.6D, 0.8D, 2.5D)));
		damageEach = ModuleYujiSwarmMath.perNeedle(totalDamage, 1.0D, maximum);
	}
	/**
	 * Starts the cast once: it throws the source from the fingertip along the look direction, or
	 * hands off to fireRain when configureRain has set the rain flag. Every rejection closes the
	 * instance and returns false, so a false result leaves nothing spawned and the lease released.
	 */
	public boolean fire(Vec3 fingertip) {
		if (scene.m_128471_("rain")) return fireRain(fingertip);
		Vec3 look = caster.m_20154_().m_82541_();
		// The eye-to-fingertip segment must be loaded and unblocked, so the source cannot start
		// inside or behind a wall.
		if (!clear(caster.m_146892_(), fingertip)) {
			close();
			return false;
		}
		// The ray stops at the last loaded one-block step, so the destination never lies in an
		// unloaded chunk.
		Vec3 end = loadedRay(fingertip, look, value("source_range", 24.0D, 8.0D, 48.0D));
		BlockHitResult hit = clip(fingertip, end);
		double radius = scene.m_128459_("radius");
		// On a wall hit, the destination backs off along the look direction so a ring of radius
		// times 1.9 fits in front of the face, and the gap is divided by how squarely the ray
		// meets the face. With radius 1.6 the gap is 3.29; when the dot with the face normal is
		// 0.5, the end moves back 6.58 blocks. The 0.001 floor avoids dividing by zero on grazing
		// hits.
		if (hit.m_6662_() == HitResult.Type.BLOCK) {
			Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
			double incidence = Math.abs(look.m_82526_(normal));
			end = hit.m_82450_().m_82546_(look.m_82490_(
					Math.max(1.5D, radius * 1.9D + 0.25D) / Math.max(0.001D, incidence)));
		}
		// Rejects a destination that, after backing off, lies less than one block ahead of the
		// fingertip or behind it, and one the source could not reach in a clear line.
		if (end.m_82546_(fingertip).m_82526_(look) < 1.0D || !clear(fingertip, end)) {
			close();
			return false;
		}
		// A negative value means the ring has no room to rise at the destination; see freeHeight.
		double height = freeHeight(end, radius);
		if (height < 0.0D) {
			close();
			return false;
		}
		scene.m_128347_("height", height);
		ModuleYujiSwarmEntity.putPoint(scene, "origin", fingertip);
		ModuleYujiSwarmEntity.putPoint(scene, "source", end);
		ModuleYujiSwarmEntity.putPoint(scene, "target", end);
		ModuleYujiSwarmEntity.putPoint(scene, "center", end);
		// Flight time in ticks for phase 0: a 24-block trip at source speed 2 gives ceil(12) + 4 =
		// 16, and it never drops below 4.
		scene.m_128405_("flight", Math.max(4, (int) Math.ceil(fingertip.m_82554_(end)
				/ value("source_speed", 2.0D, 1.0D, 4.0D)) + 4));
		// A null claim means the entity budget is used up, which ends the cast before anything
		// spawns.
		ModuleYujiEntityBudget.Claim claim = lease.claim();
		if (claim == null) {
			close();
			return false;
		}
		try {
		swarm = new ModuleYujiSwarmEntity(JujutsucraftaddonModEntities.MODULE_YUJI_SWARM.get(), level);
		swarm.claim(claim);
		swarm.m_146884_(end);
		swarm.sync(scene);
		ModuleYujiSwarmEntity spawned = swarm;
		// Also backs out when the level refused the entity, when it was removed at once, or when
		// this cast was closed or went inactive by that point.
		if (!level.m_7967_(spawned) || spawned.m_213877_() || closed || !active.getAsBoolean()) {
			spawned.m_146870_();
			close();
			return false;
		}
		}
		catch (RuntimeException | Error error) {
			claim.close();
			close();
			throw error;
		}
		log("source-flight cast={} destination={} height={}", token, end, height);
		return true;
	}
	public static int configuredRainLifetimeTicks() {
		// The flight term covers twice rain_height, twice rain_radius, the ground probe and 4 more
		// blocks. Defaults give 20 + 14 + 16 + 4 = 54 blocks and ceil(54 / 5) = 11 ticks, plus
		// ceil(500 / 12) = 42 spawn ticks, end_ticks 8 and a margin of 8, for 69 ticks in total.
		double flight = 2.0D * value("rain_height", 10.0D, 6.0D, 16.0D)
				+ 2.0D * value("rain_radius", 7.0D, 3.0D, 14.0D)
				+ value("ground_probe_depth", 16.0D, 1.0D, 32.0D) + 4.0D;
		return (int) Math.ceil((double) configuredCount() / integer("rain_rate", 12, 4, 30))
				+ (int) Math.ceil(flight / value("rain_speed", 5.0D, 3.0D, 8.0D))
				+ integer("end_ticks", 8, 3, 20) + 8;
	}
	/**
	 * Must be called before fire, which checks the rain flag. It also replaces the scene lifetime
	 * with the rain lifetime.
	 */
	public void configureRain() {
		scene.m_128379_("rain", true);
		scene.m_128405_("lifetime", configuredRainLifetimeTicks());
		scene.m_128347_("rainHeight", value("rain_height", 10.0D, 6.0D, 16.0D));
		scene.m_128347_("rainSpeed", value("rain_speed", 5.0D, 3.0D, 8.0D));
		scene.m_128405_("rainRate", integer("rain_rate", 12, 4, 30));
		scene.m_128347_("rainRadius", value("rain_radius", 7.0D, 3.0D, 14.0D));
	}
	/**
	 * Unlike the normal path there is no source flight: the scene jumps straight to phase 9, the
	 * production clock starts now and the swarm entity sits on the caster.
	 */
	private boolean fireRain(Vec3 fingertip) {
		if (!clear(caster.m_146892_(), fingertip)) {
			close();
			return false;
		}
		double height = freeRainHeight(fingertip);
		if (height < 0.0D) {
			close();
			return false;
		}
		Vec3 top = fingertip.m_82520_(0.0D, height, 0.0D);
		scene.m_128347_("height", height);
		ModuleYujiSwarmEntity.putPoint(scene, "origin", fingertip);
		ModuleYujiSwarmEntity.putPoint(scene, "source", top);
		// The target point starts at the caster and moves to each needle's landing spot as needles
		// pick one in tickRain.
		ModuleYujiSwarmEntity.putPoint(scene, "target", caster.m_20182_());
		scene.m_128356_("gatherAt", level.m_46467_());
		scene.m_128405_("phase", 9);
		ModuleYujiEntityBudget.Claim claim = lease.claim();
		if (claim == null) {
			close();
			return false;
		}
		try {
			swarm = new ModuleYujiSwarmEntity(JujutsucraftaddonModEntities.MODULE_YUJI_SWARM.get(), level);
			swarm.claim(claim);
			swarm.m_146884_(caster.m_20182_());
			swarm.sync(scene);
			ModuleYujiSwarmEntity spawned = swarm;
			if (!level.m_7967_(spawned) || spawned.m_213877_() || closed || !active.getAsBoolean()) {
				spawned.m_146870_();
				close();
				return false;
			}
		} catch (RuntimeException | Error error) {
			claim.close();
			close();
			throw error;
		}
		log("rain-start cast={} height={} rate={} radius={}", token, height,
				scene.m_128451_("rainRate"), scene.m_128459_("rainRadius"));
		return true;
	}
	/**
	 * Measures headroom above the fingertip and above 12 points spaced 30 degrees apart on a
	 * circle of rainRadius around the caster, at the fingertip's height. Any unloaded column, or a
	 * blocked path from the fingertip to the circle's center, gives -1. Otherwise the lowest
	 * ceiling found, starting from desired + 0.5, is handed to the swarm math.
	 */
	private double freeRainHeight(Vec3 origin) {
		double desired = scene.m_128459_("rainHeight");
		double free = desired + 0.5D;
		double radius = scene.m_128459_("rainRadius");
		Vec3 center = new Vec3(caster.m_20185_(), origin.f_82480_, caster.m_20189_());
		if (!clear(origin, center)) return -1.0D;
		// i = -1 probes the fingertip's own column; 0 to 11 are the circle points.
		for (int i = -1; i < 12; i++) {
			double angle = i * Math.PI / 6.0D;
			Vec3 from = i < 0 ? origin : center.m_82520_(Math.cos(angle) * radius,
					0.0D, Math.sin(angle) * radius);
			Vec3 top = from.m_82520_(0.0D, desired + 0.5D, 0.0D);
			if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, from, top)) return -1.0D;
			BlockHitResult ceiling = clip(from, top);
			if (ceiling.m_6662_() == HitResult.Type.BLOCK) {
				free = Math.min(free, ceiling.m_82450_().f_82480_ - from.f_82480_);
			}
		}
		return ModuleYujiSwarmMath.rainHeight(desired, free);
	}
	/**
	 * Phase 9 work for each tick: spawn new needles at the current origin while not depleted, lift
	 * each one to its start point, then pick a landing spot around the caster and drop it there.
	 * The cast ends once spawning has stopped and no needle is still flying.
	 */
	private void tickRain() {
		updateOwnerAnchor();
		if (!depleted) {
			// The origin follows the caster on every tick. Lack of headroom there stops further
			// spawning for good, but does not close the cast.
			Vec3 origin = ModuleYujiMultiPiercingBloodProcedure.swarmRainOrigin(caster);
			double height = freeRainHeight(origin);
			if (height < 0.0D) {
				depleted = true;
			} else {
				int need = ModuleYujiSwarmMath.rainCount(scene.m_128451_("rainRate"),
						scene.m_128451_("maximum"), swarm.arrows.size());
				for (int i = 0; i < need; i++) {
					int index = swarm.arrows.size();
					ModuleYujiSwarmEntity.VirtualArrow arrow =
							new ModuleYujiSwarmEntity.VirtualArrow(index, scene.m_128451_("rainRate"));
					// spawnTick is the production age at creation, which lets the movement loop
					// below spot needles made during this same tick.
					arrow.spawnTick = (int) productionAge();
					arrow.current = origin;
					arrow.start = origin.m_82520_(0.0D, height, 0.0D);
					swarm.arrows.add(arrow);
					// A zero-length sample records the spawn point before the needle has moved.
					sample(arrow, origin, origin);
				}
				scene.m_128405_("count", swarm.arrows.size());
				depleted = swarm.arrows.size() >= scene.m_128451_("maximum");
			}
		}
		boolean any = false;
		for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
			if (arrow.ended) continue;
			Vec3 from = arrow.current;
			double speed = scene.m_128459_("rainSpeed");
			// arrival 0 means the needle is still climbing to its start point; 1 means it is
			// falling toward arrow.end.
			if (arrow.arrival == 0) {
				// In its first tick a needle's climb is slowed by its slot in the batch, so a
				// batch does not rise as one block: with rainRate 12, slot 0 moves at 1/13 of
				// rainSpeed and slot 11 at 12/13.
				if (arrow.spawnTick == (int) productionAge()) {
					speed *= (arrow.index % scene.m_128451_("rainRate") + 1.0D)
							/ (scene.m_128451_("rainRate") + 1.0D);
				}
				Vec3 to = step(from, arrow.start, speed);
				if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, from, to)) {
					endArrow(arrow, from, null);
					continue;
				}
				BlockHitResult hit = clip(from, to);
				if (hit.m_6662_() == HitResult.Type.BLOCK) {
					endArrow(arrow, hit.m_82450_(), hit.m_82425_());
					continue;
				}
				sample(arrow, from, to);
				arrow.current = to;
				// step lands exactly on its goal once the goal is within reach, so this near-zero
				// distance test means the needle has reached the top.
				if (to.m_82557_(arrow.start) < 1.0E-8D) {
					// The landing spot is a seeded offset within rainRadius of the caster's
					// current position. The ground is probed from at least half a block above the
					// spot, and if no block is found within groundProbe the needle aims at the
					// bottom of the probe.
					ModuleYujiVisualMath.Point offset = ModuleYujiSwarmMath.rainOffset(
							scene.m_128451_("seed"), arrow.index, scene.m_128459_("rainRadius"));
					Vec3 target = caster.m_20182_().m_82520_(offset.x(), 0.0D, offset.z());
					Vec3 above = new Vec3(target.f_82479_, Math.max(to.f_82480_,
							target.f_82480_ + 0.5D), target.f_82481_);
					Vec3 below = target.m_82520_(0.0D, -scene.m_128459_("groundProbe"), 0.0D);
					if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, above, below)) {
						endArrow(arrow, to, null);
						continue;
					}
					BlockHitResult ground = clip(above, below);
					arrow.end = ground.m_6662_() == HitResult.Type.BLOCK
							? ground.m_82450_() : below;
					arrow.arrival = 1;
					ModuleYujiSwarmEntity.putPoint(scene, "target", target);
				}
			} else {
				Vec3 to = step(from, arrow.end, speed);
				sample(arrow, from, to);
				arrow.current = to;
				rainSweep(arrow, from, to, to.m_82557_(arrow.end) < 1.0E-8D);
				// A hit can close the cast or make it inactive, so the loop stops at once instead
				// of touching cleared state.
				if (closed || !active.getAsBoolean()) return;
			}
			if (!arrow.ended) any = true;
		}
		// Ends only after spawning has stopped and every needle has ended; otherwise the updated
		// scene is pushed to the entity.
		if (depleted && !any) beginEnd();
		else swarm.sync(scene);
	}
	/**
	 * Tests the falling needle's path from from to to, cut at the first block. Among living
	 * entities valid for rain, it picks the one whose slightly grown box the path enters nearest
	 * to from; a needle already inside a box hits at from.
	 */
	private void rainSweep(ModuleYujiSwarmEntity.VirtualArrow arrow, Vec3 from, Vec3 to,
			boolean terminal) {
		if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, from, to)) {
			endArrow(arrow, from, null);
			return;
		}
		BlockHitResult block = clip(from, to);
		Vec3 contact = block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : to;
		LivingEntity victim = null;
		// Starts just past the block contact, so an entity hit exactly at the block still wins
		// over the block.
		double nearest = from.m_82557_(contact) + 1.0E-8D;
		for (LivingEntity target : level.m_6443_(LivingEntity.class,
				new AABB(from, contact).m_82400_(0.12D), this::validRain)) {
			AABB box = target.m_20191_().m_82400_(0.12D);
			Optional<Vec3> hit = box.m_82390_(from) ? Optional.of(from)
					: box.m_82371_(from, contact);
			if (hit.isPresent() && from.m_82557_(hit.get()) < nearest) {
				nearest = from.m_82557_(hit.get());
				contact = hit.get();
				victim = target;
			}
		}
		// The needle ends on an entity, on a block, or on reaching its landing point. The block
		// position is passed only when a block stopped it and no entity did, so endArrow can raise
		// dust from that block.
		if (victim != null || block.m_6662_() == HitResult.Type.BLOCK || terminal) {
			endArrow(arrow, contact, victim == null
					&& block.m_6662_() == HitResult.Type.BLOCK ? block.m_82425_() : null);
			if (victim != null) damage(victim);
		}
	}
	/**
	 * Applies the same rules as valid, plus a horizontal check that the target stands inside the
	 * rain circle around the caster.
	 */
	private boolean validRain(LivingEntity target) {
		return target != caster && target.m_6084_() && !target.m_5833_()
				&& target.m_9236_() == level
				&& !ModuleYujiBloodShieldProcedure.isAlly(caster, target)
				&& !ModuleYujiBloodShieldProcedure.isInterceptable(target)
				&& AwakeningTargetFilter.isValidEnemyTarget(caster, target)
				&& ModuleYujiSwarmMath.insideRain(target.m_20185_() - caster.m_20185_(),
						target.m_20189_() - caster.m_20189_(), scene.m_128459_("rainRadius"))
				&& !ProtectedRegionRegistry.isProtected(level, caster.m_20185_(),
						caster.m_20186_(), caster.m_20189_())
				&& !ProtectedRegionRegistry.isProtected(level, target.m_20185_(),
						target.m_20186_(), target.m_20189_());
	}
	/**
	 * Finds headroom for the source ring at end. It checks the center and 12 points on a circle of
	 * radius times 1.9; each must be reachable from the center and have a loaded column up to
	 * desired + 1, and the lowest ceiling wins. With desired 8, radius 1.6 and a ceiling 6 blocks
	 * up, 6 - 1.6 = 4.4 passes the 2-block minimum and the height is min(8, 5.5) = 5.5; with no
	 * ceiling it is min(8, 8) = 8.
	 */
	private double freeHeight(Vec3 end, double radius) {
		// orbit_height falls back to the arc_height setting when unset.
		double desired = value("orbit_height", value("arc_height", 8.0D, 4.0D, 12.0D), 4.0D, 12.0D);
		double free = desired + 0.5D;
		for (int i = -1; i < 12; i++) {
			double angle = i * Math.PI / 6.0D;
			Vec3 from = i < 0 ? end : end.m_82520_(Math.cos(angle) * radius * 1.9D,
					0.0D, Math.sin(angle) * radius * 1.9D);
			if (!clear(end, from)) return -1.0D;
			Vec3 top = from.m_82520_(0.0D, desired + 1.0D, 0.0D);
			if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, from, top)) return -1.0D;
			BlockHitResult ceiling = clip(from, top);
			if (ceiling.m_6662_() == HitResult.Type.BLOCK) {
				free = Math.min(free, ceiling.m_82450_().f_82480_ - from.f_82480_);
			}
		}
		if (free - radius < 2.0D) return -1.0D;
		return Math.min(desired, free - 0.5D);
	}
	/**
	 * Handles player input during the cast. In rain it ends the rain at once. In phases 2 and 3,
	 * crouching stops production and sends the swarm to guard the caster (phase 6); otherwise
	 * every risen free needle dives at the aimed target. In any other phase the input is ignored.
	 */
	public void trigger() {
		if (closed || swarm == null) return;
		if (!ownerValid()) {
			close();
			return;
		}
		int phase = scene.m_128451_("phase");
		if (scene.m_128471_("rain")) {
			beginEnd();
			return;
		}
		if (phase != 2 && phase != 3) return;
		if (sourceExpired()) {
			beginEnd();
			return;
		}
		if (caster.m_6144_()) {
			depleted = true;
			if (source != null && !source.m_213877_()) source.finishSoon(scene.m_128451_("endTicks"));
			updateOwnerAnchor();
			// updateProduction leaves a new needle's current unset, and orbiting needles follow
			// the swarm's orbit formula; each free needle is therefore pinned to its orbit point
			// now so the return starts from there.
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
				if (!arrow.ended && arrow.target == null) {
					arrow.current = swarm.orbit(arrow.index, productionAge());
				}
			}
			transition(6);
			return;
		}
		LivingEntity selected = aimedTarget();
		if (selected == null) return;
		launch(selected, Integer.MAX_VALUE);
		swarm.sync(scene);
	}
	/**
	 * Works like trigger's dive, but against a target chosen by the caller. The target must pass
	 * valid, lie within strike_range of the eye and be in clear sight; otherwise nothing happens.
	 */
	public void salvoAt(LivingEntity target) {
		if (closed || swarm == null || target == null) return;
		if (!ownerValid()) {
			close();
			return;
		}
		if (scene.m_128471_("rain")) return;
		int phase = scene.m_128451_("phase");
		if (phase != 2 && phase != 3) return;
		if (sourceExpired()) {
			beginEnd();
			return;
		}
		Vec3 eye = caster.m_146892_();
		Vec3 center = targetCenter(target);
		double range = value("strike_range", 48.0D, 8.0D, 64.0D);
		if (!valid(target) || center.m_82557_(eye) > range * range
				|| !clear(eye, center)) return;
		launch(target, Integer.MAX_VALUE);
		swarm.sync(scene);
	}
	/**
	 * sourceAt is written when the source spawns at the end of phase 0, before the phases that
	 * call this.
	 */
	private boolean sourceExpired() {
		return level.m_46467_() - scene.m_128454_("sourceAt") >= scene.m_128451_("sourceLifetime");
	}
	/**
	 * Picks the nearest valid living entity along the caster's view within strike_range. It
	 * qualifies either when the view ray, cut at the first block, passes through its box grown by
	 * 0.15, or when its center lies within 6 degrees of the look direction; in both cases the eye
	 * must see that center. Candidates come from the ray's box grown by 7 blocks, and the result
	 * is null when none qualifies.
	 */
	private LivingEntity aimedTarget() {
		Vec3 eye = caster.m_146892_();
		Vec3 look = caster.m_20154_().m_82541_();
		double range = value("strike_range", 48.0D, 8.0D, 64.0D);
		Vec3 end = loadedRay(eye, look, range);
		BlockHitResult block = clip(eye, end);
		if (block.m_6662_() == HitResult.Type.BLOCK) end = block.m_82450_();
		LivingEntity selected = null;
		// Holds a squared distance, so the range is squared to match.
		double nearest = range * range;
		for (LivingEntity candidate : level.m_6443_(LivingEntity.class,
				new AABB(eye, eye.m_82549_(look.m_82490_(range))).m_82400_(7.0D), this::valid)) {
			Vec3 target = targetCenter(candidate);
			Vec3 delta = target.m_82546_(eye);
			double distance = delta.m_82556_();
			boolean direct = candidate.m_20191_().m_82400_(0.15D).m_82371_(eye, end).isPresent();
			if (distance <= nearest && (direct
					|| delta.m_82541_().m_82526_(look) >= Math.cos(Math.toRadians(6.0D)))
					&& clear(eye, target)) {
				nearest = distance;
				selected = candidate;
			}
		}
		return selected;
	}
	/**
	 * Sends up to limit free needles at target, skipping ended ones, ones already diving and ones
	 * still rising: with rise 12, a needle born at production age 30 can dive from age 42. Each
	 * starts from its orbit point at the current age, and diveAt starts the salvo clock that
	 * strike uses.
	 */
	private void launch(LivingEntity target, int limit) {
		int launched = 0;
		long now = level.m_46467_();
		for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
			if (launched >= limit) break;
			if (arrow.ended || arrow.target != null
					|| productionAge() < arrow.spawnTick + scene.m_128451_("rise")) continue;
			arrow.current = swarm.orbit(arrow.index, productionAge());
			arrow.target = target;
			arrow.diveAt = now;
			sample(arrow, arrow.current, arrow.current);
			launched++;
		}
		// The scene's target point moves only when at least one needle actually left.
		if (launched > 0) ModuleYujiSwarmEntity.putPoint(scene, "target", targetCenter(target));
	}
	/**
	 * The cast is kept only while the supplier reports active and the caster is alive, present,
	 * not a spectator and still in this level.
	 */
	private boolean ownerValid() {
		return active.getAsBoolean() && caster.m_6084_() && !caster.m_213877_()
				&& !caster.m_5833_() && caster.m_9236_() == level;
	}
	/**
	 * Ticks since gatherAt, the production clock set when phase 2 or rain begins; needle birth
	 * ticks and orbit positions are measured on it.
	 */
	private double productionAge() {
		return level.m_46467_() - scene.m_128454_("gatherAt");
	}
	/**
	 * Keeps the guard orbit centered on the caster's box center and the swarm entity placed on the
	 * caster.
	 */
	private void updateOwnerAnchor() {
		ModuleYujiSwarmEntity.putPoint(scene, "owner", caster.m_20191_().m_82399_());
		swarm.m_146884_(caster.m_20182_());
	}
	/**
	 * Advances the cast by one game tick; extra calls in the same tick do nothing. The cast closes
	 * when the owner is no longer valid, the swarm entity is gone or the total lifetime has
	 * passed, and each phase below moves on after its own wait.
	 */
	public void tick() {
		long now = level.m_46467_();
		if (closed || lastTick == now) return;
		lastTick = now;
		// Called before any phase work, so feedback knows the current tick before endArrow and
		// flushDust use it.
		feedback.beginTick(now);
		if (!ownerValid() || swarm == null || swarm.m_213877_()
				|| now - scene.m_128454_("started") >= scene.m_128451_("lifetime")) {
			close();
			return;
		}
		int phase = scene.m_128451_("phase");
		long age = now - scene.m_128454_("phaseAt");
		if (phase == 9) {
			tickRain();
			flushDust();
			return;
		}
		if (phase == 0) {
			// While the source flies, the segment the swarm entity reports for index 0 between -1
			// and 0 must stay loaded and unblocked, or the cast closes.
			if (!clear(swarm.arrowPosition(0, -1.0F), swarm.arrowPosition(0, 0.0F))) {
				close();
				return;
			}
			// On arrival the headroom is measured again. If it has shrunk below the height stored
			// at fire, the ring no longer fits and the cast closes.
			if (age >= scene.m_128451_("flight")) {
				Vec3 position = ModuleYujiSwarmEntity.point(scene, "source");
				if (freeHeight(position, scene.m_128459_("radius"))
						< scene.m_128459_("height") - 0.01D) {
					close();
					return;
				}
				source = ModuleYujiVisualEntity.spawnReserved(level, caster, position,
						new Vec3(0.0D, 1.0D, 0.0D), visuals ? intensity : 0.0F,
						(float) scene.m_128459_("radius"), 0.0F, 11, scene.m_128451_("lifetime"),
						Vec3.f_82478_, lease);
				if (source == null || closed || !active.getAsBoolean()) {
					if (source != null) source.m_146870_();
					close();
					return;
				}
				source.configureSwarmSource(scene.m_128451_("seed"), scene.m_128451_("form"),
						0, scene.m_128451_("maximum"));
				// Starts the clock that sourceExpired checks against sourceLifetime.
				scene.m_128356_("sourceAt", now);
				transition(1);
			}
		} else if (phase == 1) {
			if (source == null || source.m_213877_()) {
				close();
				return;
			}
			// After form ticks, the production clock starts at zero and needles begin to appear in
			// phase 2.
			if (age >= scene.m_128451_("form")) {
				scene.m_128356_("gatherAt", now);
				transition(2);
			}
		} else if (phase == 2 || phase == 3) {
			if (sourceExpired()) {
				beginEnd();
				return;
			}
			// Until production is done the source must still exist; once depleted, its removal by
			// finishSoon is expected.
			if (!depleted && (source == null || source.m_213877_())) {
				close();
				return;
			}
			// Rescans the aimed target only every second tick and reuses the cached result between
			// scans.
			if (gazeAt == Long.MIN_VALUE || now - gazeAt >= 2L) {
				gazeTarget = aimedTarget();
				gazeAt = now;
			}
			// The cached target is checked again on every tick, since it may have died or become
			// invalid since the scan; at most diveRate needles leave per tick.
			if (gazeTarget != null && valid(gazeTarget)) {
				launch(gazeTarget, scene.m_128451_("diveRate"));
			}
			strike();
			if (closed) return;
			if (!depleted) updateProduction();
			boolean any = false;
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
				if (!arrow.ended) {
					any = true;
					break;
				}
			}
			if (depleted && !any) beginEnd();
			else swarm.sync(scene);
		} else if (phase == 6) {
			strike();
			if (closed) return;
			protect();
			// protect can end or close the cast on its own, so the count below runs only while the
			// cast is still in phase 6.
			if (closed || scene.m_128451_("phase") != 6) return;
			int waiting = 0, arrived = 0;
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
				if (arrow.ended || arrow.target != null) continue;
				waiting++;
				if (protectReady(arrow)) arrived++;
			}
			// Waiting needles are the free ones. Once at least 70 percent sit inside the guard
			// shell (7 of 10 gives 70 >= 70) or returnTimeout ticks pass, guarding proper begins.
			// With no waiting needles the phase stays put, and protect ends the cast once nothing
			// is left.
			if (waiting > 0 && (arrived * 10 >= waiting * 7
					|| age >= scene.m_128451_("returnTimeout"))) {
				transition(7);
			}
		} else if (phase == 7) {
			// Guarding lasts protectTicks from entering phase 7, then the cast winds down.
			if (age >= scene.m_128451_("protectTicks")) {
				beginEnd();
				return;
			}
			strike();
			if (closed) return;
			protect();
		} else if (phase == 8 && age >= scene.m_128451_("endTicks")) {
			close();
			return;
		}
		// Retries dust left over from earlier ticks; the rain path flushes on its own above.
		flushDust();
	}
	/**
	 * Counts free orbiting needles and asks the swarm math how many to add this tick, given rate,
	 * orbit capacity, maximum and the number made so far. Each new needle gets an "a<index>" scene
	 * entry holding its birth tick. When the total reaches maximum, production stops, the source
	 * is told to finish and the phase becomes 3.
	 */
	private void updateProduction() {
		int occupied = 0;
		for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
			if (!arrow.ended && arrow.target == null) occupied++;
		}
		int count = ModuleYujiSwarmMath.productionCount(scene.m_128451_("rate"),
				scene.m_128451_("capacity"), occupied, scene.m_128451_("maximum"),
				swarm.arrows.size());
		for (int i = 0; i < count; i++) {
			int index = swarm.arrows.size();
			ModuleYujiSwarmEntity.VirtualArrow arrow = new ModuleYujiSwarmEntity.VirtualArrow(
					index, scene.m_128451_("rate"));
			arrow.spawnTick = (int) productionAge();
			swarm.arrows.add(arrow);
			CompoundTag data = new CompoundTag();
			data.m_128405_("born", arrow.spawnTick);
			scene.m_128365_("a" + index, data);
		}
		scene.m_128405_("count", swarm.arrows.size());
		source.updateSwarmProduction(swarm.arrows.size());
		if (swarm.arrows.size() == scene.m_128451_("maximum")) {
			depleted = true;
			source.finishSoon(scene.m_128451_("endTicks"));
			transition(3);
			log("depleted cast={}", token);
		}
	}
	private static Vec3 targetCenter(LivingEntity target) {
		return target.m_20191_().m_82399_();
	}
	/**
	 * Writes the phase and restarts the phase clock. Moves into guarding are logged with how many
	 * free needles are already inside the shell.
	 */
	private void transition(int phase) {
		if (phase == 6 || phase == 7) {
			int total = 0, arrived = 0;
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
				if (arrow.ended || arrow.target != null) continue;
				total++;
				if (protectReady(arrow)) arrived++;
			}
			log("protect-transition cast={} from={} to={} arrived={} total={} ratio={}", token,
					scene.m_128451_("phase"), phase, arrived, total,
					total == 0 ? 0.0D : (double) arrived / total);
		}
		scene.m_128405_("phase", phase);
		scene.m_128356_("phaseAt", level.m_46467_());
		swarm.sync(scene);
	}
	/**
	 * Does nothing once in phase 8. Each live needle gets a rest point in its scene entry, taken
	 * from its tracked position or else its orbit point; tick then closes the cast endTicks later.
	 */
	private void beginEnd() {
		if (scene.m_128451_("phase") == 8) return;
		for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
			if (arrow.ended) continue;
			Vec3 p = arrow.current != null ? arrow.current : swarm.orbit(arrow.index, productionAge());
			CompoundTag data = scene.m_128469_("a" + arrow.index);
			ModuleYujiSwarmEntity.putPoint(data, "rest", p);
			scene.m_128365_("a" + arrow.index, data);
		}
		scene.m_128405_("count", swarm.arrows.size());
		if (source != null && !source.m_213877_()) source.finishSoon(scene.m_128451_("endTicks"));
		transition(8);
	}
	/**
	 * Moves each diving needle toward its target's center plus a seeded horizontal scatter. A
	 * needle whose target has become invalid ends where it stands.
	 */
	private void strike() {
		long now = level.m_46467_();
		for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
			if (arrow.ended || arrow.target == null) continue;
			Vec3 from = arrow.current;
			if (!valid(arrow.target)) {
				endArrow(arrow, from, null);
				continue;
			}
			ModuleYujiVisualMath.Point scatter = ModuleYujiSwarmMath.scatter(scene.m_128451_("seed"),
					arrow.index, scene.m_128459_("strikeRadius"));
			Vec3 end = targetCenter(arrow.target).m_82520_(scatter.x(), 0.0D, scatter.z());
			// Speed is the larger of dive speed and the speed needed to arrive by salvoEnd: with
			// 30 ticks left and 120 blocks to go, that is 4 per tick, over the default 3.
			int remaining = (int) Math.max(1L, scene.m_128451_("salvoEnd") - (now - arrow.diveAt));
			double speed = Math.max(scene.m_128459_("speed"), from.m_82554_(end) / remaining);
			Vec3 to = step(from, end, speed);
			sample(arrow, from, to);
			arrow.current = to;
			// Terminal when the needle reached its aim point or its salvo time ran out; either way
			// sweep ends it.
			sweep(arrow, from, to, to.m_82557_(end) < 1.0E-8D
					|| now - arrow.diveAt >= scene.m_128451_("salvoEnd"));
			if (closed || !active.getAsBoolean()) return;
		}
	}
	/**
	 * Moves at most speed toward to and lands exactly on it when closer, which is what makes the
	 * near-zero arrival tests elsewhere work. When from equals to, the delta is zero and the point
	 * stays put.
	 */
	private static Vec3 step(Vec3 from, Vec3 to, double speed) {
		Vec3 delta = to.m_82546_(from);
		double length = delta.m_82553_();
		return from.m_82549_(delta.m_82490_(length > speed ? speed / length : 1.0D));
	}
	/**
	 * Records this tick's segment and game time in the needle's scene entry for the next sync; a
	 * zero-length segment marks a needle standing still.
	 */
	private void sample(ModuleYujiSwarmEntity.VirtualArrow arrow, Vec3 from, Vec3 to) {
		CompoundTag data = scene.m_128469_("a" + arrow.index);
		data.m_128356_("sampleAt", level.m_46467_());
		ModuleYujiSwarmEntity.putPoint(data, "start", from);
		ModuleYujiSwarmEntity.putPoint(data, "end", to);
		scene.m_128365_("a" + arrow.index, data);
	}
	/**
	 * Flies a free needle back to its seeded point on the guard orbit around the owner anchor, at
	 * returnSpeed. After arrival it is pinned to the moving orbit point on each tick, and its
	 * entry is replaced by a bare returned flag. A blocked or unloaded path ends the needle.
	 */
	private boolean returnArrow(ModuleYujiSwarmEntity.VirtualArrow arrow) {
		ModuleYujiVisualMath.Point p = ModuleYujiSwarmMath.protectOrbit(scene.m_128451_("seed"),
				arrow.index, level.m_46467_() - scene.m_128454_("started"),
				scene.m_128459_("protectOrbit"));
		Vec3 end = ModuleYujiSwarmEntity.point(scene, "owner").m_82520_(p.x(), p.y(), p.z());
		Vec3 from = arrow.current;
		if (arrow.returned) {
			arrow.current = end;
			return true;
		}
		Vec3 to = step(from, end, scene.m_128459_("returnSpeed"));
		if (!clear(from, to)) {
			endArrow(arrow, from, null);
			return true;
		}
		sample(arrow, from, to);
		arrow.current = to;
		if (to.m_82557_(end) < 1.0E-8D) {
			arrow.returned = true;
			CompoundTag parked = new CompoundTag();
			parked.m_128379_("returned", true);
			scene.m_128365_("a" + arrow.index, parked);
			return true;
		}
		return false;
	}
	/**
	 * Decides whether a nearby hostile entity needs intercepting. The closest point of its box to
	 * the caster's center must be within protect_radius and in clear sight, and neither position
	 * may be in a protected region. Its motion must also come within the body radius plus half its
	 * box diagonal inside the lookahead.
	 */
	private boolean threat(Entity entity) {
		if (!ModuleYujiSwarmProtection.hostile(caster, entity)) return false;
		Vec3 center = caster.m_20191_().m_82399_();
		Vec3 p = entity.m_20191_().m_82399_();
		Vec3 v = entity.m_20184_();
		// With no current motion, the change in position since the previous tick is used as the
		// velocity.
		if (v.m_82556_() < 1.0E-8D) {
			v = entity.m_20182_().m_82546_(new Vec3(entity.f_19854_,
					entity.f_19855_, entity.f_19856_));
		}
		AABB box = entity.m_20191_();
		// Clamping the caster's center into the entity's box on each axis gives the point of that
		// box nearest to the caster.
		Vec3 rim = new Vec3(
				Mth.m_14008_(center.f_82479_, box.f_82288_, box.f_82291_),
				Mth.m_14008_(center.f_82480_, box.f_82289_, box.f_82292_),
				Mth.m_14008_(center.f_82481_, box.f_82290_, box.f_82293_));
		double radius = value("protect_radius", 6.0D, 2.0D, 12.0D);
		if (rim.m_82557_(center) > radius * radius
				|| ProtectedRegionRegistry.isProtected(level, p.f_82479_, p.f_82480_, p.f_82481_)
				|| ProtectedRegionRegistry.isProtected(level, center.f_82479_,
				center.f_82480_, center.f_82481_) || !clear(center, rim)) return false;
		Vec3 d = p.m_82546_(center);
		double extent = 0.5D * Math.sqrt(box.m_82362_() * box.m_82362_()
				+ box.m_82376_() * box.m_82376_() + box.m_82385_() * box.m_82385_());
		return ModuleYujiSwarmMath.approaching(d.f_82479_, d.f_82480_, d.f_82481_,
				v.f_82479_, v.f_82480_, v.f_82481_,
				value("protect_lookahead", 8.0D, 1.0D, 20.0D),
				value("protect_body_radius", 1.25D, 0.5D, 2.0D) + extent);
	}
	/**
	 * A needle counts as in the shell when it is within protectOrbit plus the tolerance of the
	 * caster's center, 1.6 + 0.5 = 2.1 blocks by default.
	 */
	private boolean protectReady(ModuleYujiSwarmEntity.VirtualArrow arrow) {
		double shell = scene.m_128459_("protectOrbit")
				+ value("protect_shell_tolerance", 0.5D, 0.1D, 1.0D);
		return arrow.current != null && arrow.current.m_82557_(caster.m_20191_().m_82399_()) <= shell * shell;
	}
	private Vec3 threatVelocity(Entity entity) {
		Vec3 velocity = entity.m_20184_();
		return velocity.m_82556_() < 1.0E-8D ? entity.m_20182_().m_82546_(new Vec3(
				entity.f_19854_, entity.f_19855_, entity.f_19856_)) : velocity;
	}
	/**
	 * Urgent when impact is at most 2 ticks away, when the threat's center is already inside the
	 * caster's box grown by the shell, or when one tick of motion either way would cross that box.
	 */
	private boolean urgentThreat(Entity entity) {
		Vec3 p = entity.m_20191_().m_82399_(), v = threatVelocity(entity);
		double shell = scene.m_128459_("protectOrbit")
				+ value("protect_shell_tolerance", 0.5D, 0.1D, 1.0D);
		AABB box = caster.m_20191_().m_82400_(shell);
		return impactTime(entity) <= 2.0D || box.m_82390_(p)
				|| box.m_82371_(p.m_82546_(v), p.m_82549_(v)).isPresent();
	}
	/**
	 * Turns guarding needles into divers against living enemies approaching within
	 * min(protect_radius, protect_attack_radius), 4 by default, nearest first. At most
	 * protect_attack_per_tick needles are sent per tick in total. Enemies out of sight or at their
	 * damage cap are skipped, as is everything once the pool is empty; the sent needles then fly
	 * through strike.
	 */
	private void defendAttackers() {
		int remaining = integer("protect_attack_per_tick", 6, 1, 12);
		int launched = 0;
		double radius = Math.min(value("protect_radius", 6.0D, 2.0D, 12.0D),
				value("protect_attack_radius", 4.0D, 1.0D, 12.0D));
		List<LivingEntity> enemies = level.m_6443_(LivingEntity.class,
				caster.m_20191_().m_82400_(radius), this::valid);
		enemies.sort(Comparator.comparingDouble(e -> e.m_20280_(caster)));
		for (LivingEntity enemy : enemies) {
			Vec3 delta = targetCenter(enemy).m_82546_(caster.m_20191_().m_82399_());
			Vec3 v = threatVelocity(enemy);
			if (delta.m_82556_() > radius * radius || !ModuleYujiSwarmMath.approaching(
					delta.f_82479_, delta.f_82480_, delta.f_82481_, v.f_82479_,
					v.f_82480_, v.f_82481_, value("protect_lookahead", 8.0D, 1.0D, 20.0D),
					value("protect_body_radius", 1.25D, 0.5D, 2.0D))
					|| !clear(caster.m_146892_(), targetCenter(enemy))
					|| targetSpent.getOrDefault(enemy.m_20148_(), 0.0F)
					>= totalDamage * targetCap || remainingDamage <= 0.0F) continue;
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
				if (remaining <= 0) break;
				if (arrow.ended || arrow.target != null || arrow.intercept != null
						|| !protectReady(arrow)) continue;
				arrow.target = enemy;
				arrow.returned = false;
				arrow.diveAt = level.m_46467_();
				// The scene flag is cleared as well, so the entry no longer reads as parked.
				scene.m_128469_("a" + arrow.index).m_128379_("returned", false);
				sample(arrow, arrow.current, arrow.current);
				remaining--;
				launched++;
			}
			if (remaining <= 0) break;
		}
		if (launched > 0) {
			log("protect-attack cast={} launched={} targetCap={} remainingDamage={}",
					token, launched, targetCap, remainingDamage);
		}
	}
	/**
	 * Guarding step for phases 6 and 7: pick new threats, give each the nearest ready needles, fly
	 * the existing groups, remove threats whose cost is met, return idle needles to the orbit and
	 * counterattack approaching enemies. Ends the cast when no needle and no group remain.
	 */
	private void protect() {
		updateOwnerAnchor();
		int limit = integer("protect_per_tick", 4, 1, 4), intercepted = 0;
		double speed = value("protect_speed", 2.0D, 0.5D, 6.0D);
		double radius = value("protect_radius", 6.0D, 2.0D, 12.0D);
		ArrayList<Entity> candidates = new ArrayList<>();
		int checked = 0;
		for (Entity candidate : level.m_6249_(caster,
				caster.m_20191_().m_82400_(radius), ModuleYujiSwarmProtection::supported)) {
			// protect_checks caps how many nearby entities are examined per tick.
			if (++checked > integer("protect_checks", 64, 8, 128)) break;
			if (!contactedThreats.contains(candidate.m_20148_()) && threat(candidate)) {
				candidates.add(candidate);
			}
		}
		// Soonest impact first, then cheapest, then UUID, so equal threats are handled in a stable
		// order.
		candidates.sort(Comparator.comparingDouble(this::impactTime)
				.thenComparingInt(e -> ModuleYujiSwarmProtection.cost(level, e))
				.thenComparing(Entity::m_20148_));
		for (Entity candidate : candidates) {
			InterceptGroup group = new InterceptGroup(candidate,
					ModuleYujiSwarmProtection.cost(level, candidate));
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
				if (!arrow.ended && arrow.target == null && arrow.intercept == null
						&& protectReady(arrow)) group.arrows.add(arrow);
			}
			group.arrows.sort(Comparator
					.comparingDouble((ModuleYujiSwarmEntity.VirtualArrow a)
							-> a.current.m_82557_(candidate.m_20182_()))
					.thenComparingInt(a -> a.index));
			// Once no ready needle is left, later threats wait. They are not marked as contacted,
			// so they are considered again next tick.
			if (group.arrows.isEmpty()) break;
			// Keeps only the cost nearest needles; the rest stay free for other threats.
			if (group.arrows.size() > group.cost) {
				group.arrows.subList(group.cost, group.arrows.size()).clear();
			}
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : group.arrows) {
				arrow.intercept = candidate;
				arrow.returned = false;
				scene.m_128469_("a" + arrow.index).m_128379_("returned", false);
			}
			contactedThreats.add(candidate.m_20148_());
			interceptGroups.add(group);
			log("protect-assign cast={} threat={} type={} cost={} assigned={} distance={} impactTicks={} urgent={}",
					token, candidate.m_20148_(), ModuleYujiSwarmProtection.type(candidate),
					group.cost, group.arrows.size(),
					candidate.m_20182_().m_82554_(caster.m_20182_()),
					impactTime(candidate), urgentThreat(candidate));
		}
		Iterator<InterceptGroup> iterator = interceptGroups.iterator();
		while (iterator.hasNext()) {
			InterceptGroup group = iterator.next();
			Entity target = group.threat;
			// A group is dropped when its threat is no longer hostile, or when it is still short
			// of its cost and the target no longer counts as a threat. Its live needles are freed
			// and the partial hits are passed to mark.
			if (!ModuleYujiSwarmProtection.hostile(caster, target)
					|| group.reached < group.cost && !threat(target)) {
				for (ModuleYujiSwarmEntity.VirtualArrow arrow : group.arrows) {
					if (!arrow.ended) {
						arrow.intercept = null;
						arrow.returned = false;
					}
				}
				if (!target.m_213877_()) {
					ModuleYujiSwarmProtection.mark(caster, target, group.reached,
							group.cost, radius);
				}
				iterator.remove();
				continue;
			}
			Vec3 center = target.m_20191_().m_82399_();
			double longest = 0.0D;
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : group.arrows) {
				if (!arrow.ended) longest = Math.max(longest, arrow.current.m_82554_(center));
			}
			boolean urgent = urgentThreat(target);
			// All needles of a group move so they arrive together: each steps its own distance
			// divided by one shared tick count. That count comes from the farthest needle at
			// protect_speed, or is 1 when urgent; with the farthest needle 6 away at speed 2 it is
			// 3 ticks, so a needle 3 away moves 1 per tick.
			double ticks = urgent ? 1.0D : Math.max(1.0D, Math.ceil(longest / speed));
			int pending = 0;
			for (ModuleYujiSwarmEntity.VirtualArrow arrow : group.arrows) {
				if (arrow.ended) continue;
				ModuleYujiVisualMath.Point spread = ModuleYujiSwarmMath.scatter(
						scene.m_128451_("seed"), arrow.index, 0.08D);
				Vec3 aim = center.m_82520_(spread.x(), 0.0D, spread.z());
				Vec3 from = arrow.current;
				Vec3 to = step(from, aim, from.m_82554_(aim) / ticks);
				if (!clear(from, to)) {
					endArrow(arrow, from, null);
					continue;
				}
				sample(arrow, from, to);
				arrow.current = to;
				// A needle counts as reached when it starts inside the threat's box grown by 0.15
				// or its step passes through it.
				if (target.m_20191_().m_82400_(0.15D).m_82390_(from)
						|| target.m_20191_().m_82400_(0.15D).m_82371_(from, to).isPresent()) {
					endInterceptArrow(arrow, to);
					group.reached++;
				} else pending++;
			}
			if (group.reached > 0) {
				log("protect-contact cast={} threat={} reached={} cost={} pending={} urgent={}",
						token, target.m_20148_(), group.reached, group.cost, pending, urgent);
			}
			// At most protect_per_tick threats are removed per tick. A finished group over that
			// limit stays in the list and is tried again next tick.
			if (group.reached >= group.cost) {
				if (intercepted < limit) {
					iterator.remove();
					intercepted++;
					log("protect-remove cast={} threat={} cost={}", token, target.m_20148_(), group.cost);
					ModuleYujiSwarmProtection.unmark(caster, target);
					interceptSplash(center, group.cost);
					// Discarding the threat ends it outright. The method stops if the owner became
					// invalid or the cast closed in the meantime.
					target.m_146870_();
					if (!ownerValid() || closed) return;
				}
			} else {
				ModuleYujiSwarmProtection.mark(caster, target, group.reached, group.cost, radius);
				// With the cost unmet and no needle still flying, the group is dropped and
				// splashes for the hits it did get.
				if (pending == 0) {
					iterator.remove();
					interceptSplash(center, group.reached);
				}
			}
		}
		if (level.m_46467_() % 20L == 0L) {
			log("protect-scan cast={} phase={} checked={} threats={} groups={} removed={}",
					token, scene.m_128451_("phase"), checked, candidates.size(),
					interceptGroups.size(), intercepted);
		}
		// Needles with neither a dive target nor an intercept head back to, or follow, their orbit
		// points.
		for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
			if (!arrow.ended && arrow.target == null && arrow.intercept == null) returnArrow(arrow);
		}
		defendAttackers();
		boolean any = false;
		for (ModuleYujiSwarmEntity.VirtualArrow arrow : swarm.arrows) {
			if (!arrow.ended) {
				any = true;
				break;
			}
		}
		// Ends the cast when every needle has ended and no group is still in flight; otherwise the
		// scene is synced.
		if (!any && interceptGroups.isEmpty()) beginEnd();
		else swarm.sync(scene);
	}
	/**
	 * Unlike endArrow, raises no dust and no drop; the group's splash covers the contact instead.
	 */
	private void endInterceptArrow(ModuleYujiSwarmEntity.VirtualArrow arrow, Vec3 contact) {
		arrow.ended = true;
		CompoundTag data = new CompoundTag();
		data.m_128356_("endedAt", level.m_46467_());
		ModuleYujiSwarmEntity.putPoint(data, "contact", contact);
		scene.m_128365_("a" + arrow.index, data);
	}
	/**
	 * Ticks until the entity's closest approach to the caster's center, -p·v / |v|², floored at 0.
	 * At 10 blocks out closing at 2 per tick it is 5. An entity with no motion, current or since
	 * the previous tick, gets Double.MAX_VALUE.
	 */
	private double impactTime(Entity entity) {
		Vec3 p = entity.m_20191_().m_82399_().m_82546_(caster.m_20191_().m_82399_());
		Vec3 v = entity.m_20184_();
		if (v.m_82556_() < 1.0E-8D) v = entity.m_20182_().m_82546_(
				new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_));
		return v.m_82556_() < 1.0E-8D ? Double.MAX_VALUE : Math.max(0.0D, -p.m_82526_(v) / v.m_82556_());
	}
	/**
	 * Sends blood particles scaled by the number of needles: 9 needles give min(16, 2 + 3) = 5
	 * particles spread 0.12 + 3 / 12 = 0.37. Nothing is sent with visuals off, zero intensity or
	 * no needles.
	 */
	private void interceptSplash(Vec3 point, int arrows) {
		if (!visuals || intensity <= 0.0F || arrows <= 0) return;
		ParticleType<?> particle = ForgeRegistries.PARTICLE_TYPES.getValue(
				new ResourceLocation("jujutsucraft", "particle_blood_red"));
		if (particle instanceof SimpleParticleType simple) {
			double spread = 0.12D + Math.min(1.0D, Math.sqrt(arrows) / 12.0D);
			ModuleYujiParticleBudget.send(level, simple, point.f_82479_, point.f_82480_,
					point.f_82481_, Math.min(16, 2 + (int) Math.sqrt(arrows)),
					spread, spread, spread, 0.03D);
		}
	}
	/**
	 * Works like rainSweep, but only the needle's own target can be hit, and only while it is
	 * still valid.
	 */
	private void sweep(ModuleYujiSwarmEntity.VirtualArrow arrow, Vec3 from, Vec3 to,
			boolean terminal) {
		if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, from, to)) {
			endArrow(arrow, from, null);
			return;
		}
		BlockHitResult block = clip(from, to);
		Vec3 contact = block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : to;
		LivingEntity victim = null;
		double nearest = from.m_82557_(contact) + 1.0E-8D;
		LivingEntity target = arrow.target;
		if (target != null && valid(target)) {
			AABB box = target.m_20191_().m_82400_(0.12D);
			Optional<Vec3> hit = box.m_82390_(from) ? Optional.of(from)
					: box.m_82371_(from, contact);
			if (hit.isPresent() && from.m_82557_(hit.get()) < nearest) {
				nearest = from.m_82557_(hit.get());
				contact = hit.get();
				victim = target;
			}
		}
		if (victim != null || block.m_6662_() == HitResult.Type.BLOCK || terminal) {
			endArrow(arrow, contact, victim == null
					&& block.m_6662_() == HitResult.Type.BLOCK ? block.m_82425_() : null);
			if (victim != null) damage(victim);
			if (closed || !active.getAsBoolean()) return;
		}
	}
	/**
	 * Each hit deals the smallest of damageEach, what is left of the pool and what this target may
	 * still take. With a pool of 30, targetCap 0.5 and 14 already dealt to this target, a needle
	 * worth 2 deals only 1. Players also go through a per-player budget holding playerCap.
	 */
	private void damage(LivingEntity target) {
		UUID id = target.m_20148_();
		float spent = targetSpent.getOrDefault(id, 0.0F);
		float amount = Math.min(damageEach, Math.min(remainingDamage,
				(float) (totalDamage * targetCap) - spent));
		if (amount <= 0.0F) return;
		remainingDamage -= amount;
		targetSpent.put(id, spent + amount);
		ModuleYujiBloodDamageBudget playerBudget = target instanceof ServerPlayer
				? playerBudgets.computeIfAbsent(id,
						key -> new ModuleYujiBloodDamageBudget(target, playerCap)) : null;
		// The caster is both the direct and the causing entity of the damage source.
		ModuleYujiBloodDamageBudget.deal(playerBudget, target,
				new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
						.m_246971_(DAMAGE_CURSE), caster, caster), amount, caster, ABILITY_ID, true);
	}
	/**
	 * Ends a needle at contact. When feedback takes particles, it queues block dust from the block
	 * that was hit, or, for entity or mid-air ends, from the first block within groundProbe below
	 * the contact. It then drains the queue and emits a blood drop at the contact.
	 */
	private void endArrow(ModuleYujiSwarmEntity.VirtualArrow arrow, Vec3 contact, BlockPos block) {
		arrow.ended = true;
		CompoundTag data = new CompoundTag();
		data.m_128356_("endedAt", level.m_46467_());
		ModuleYujiSwarmEntity.putPoint(data, "contact", contact);
		scene.m_128365_("a" + arrow.index, data);
		if (!feedback.acceptsParticles()) return;
		Vec3 dustPoint = contact;
		if (block == null) {
			Vec3 above = contact.m_82520_(0.0D, 0.04D, 0.0D);
			Vec3 below = contact.m_82520_(0.0D, -scene.m_128459_("groundProbe"), 0.0D);
			if (ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, above, below)) {
				BlockHitResult ground = clip(above, below);
				if (ground.m_6662_() == HitResult.Type.BLOCK) {
					block = ground.m_82425_();
					dustPoint = ground.m_82450_();
				}
			}
		}
		if (block != null) {
			BlockState state = level.m_8055_(block);
			// Air has no dust to show, so nothing is queued for it.
			if (!state.m_60795_()) pendingDust.addLast(new Dust(dustPoint,
					new BlockParticleOption(ParticleTypes.f_123794_, state)));
		}
		flushDust();
		feedback.emitDrop(level, contact, new Vec3(0.0D, 0.22D, 0.0D));
	}
	/**
	 * A particle budget of zero or less drops all queued dust. Otherwise bursts go out in order
	 * until feedback refuses one, and that one stays first in the queue.
	 */
	private void flushDust() {
		if (GameChangeManager.getValueInt("module_yuji.particle_budget", 16) <= 0) {
			pendingDust.clear();
			return;
		}
		while (!pendingDust.isEmpty()) {
			Dust dust = pendingDust.peekFirst();
			if (!feedback.emit(level, dust.particle(), dust.point(), new Vec3(0.08D, 0.12D, 0.03D))) return;
			pendingDust.removeFirst();
		}
	}
	/**
	 * Shared target rules: the target must be living, in this level, not a spectator, not the
	 * caster, not an ally, not something the shield would intercept and accepted by the awakening
	 * filter. Neither the caster nor the target may stand in a protected region.
	 */
	private boolean valid(LivingEntity target) {
		return target != caster && target.m_6084_() && target.m_9236_() == level
				&& !target.m_5833_()
				&& !ModuleYujiBloodShieldProcedure.isAlly(caster, target)
				&& !ModuleYujiBloodShieldProcedure.isInterceptable(target)
				&& AwakeningTargetFilter.isValidEnemyTarget(caster, target)
				&& !ProtectedRegionRegistry.isProtected(level, caster.m_20185_(), caster.m_20186_(), caster.m_20189_())
				&& !ProtectedRegionRegistry.isProtected(level, target.m_20185_(), target.m_20186_(), target.m_20189_());
	}
	/**
	 * Ray-traces against block collision shapes, ignoring fluids, with the caster as the context
	 * entity.
	 */
	private BlockHitResult clip(Vec3 from, Vec3 to) {
		return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
	}
	/**
	 * True only when the whole segment is loaded and no block stops it.
	 */
	private boolean clear(Vec3 from, Vec3 to) {
		return ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, from, to)
				&& clip(from, to).m_6662_() != HitResult.Type.BLOCK;
	}
	/**
	 * Walks one-block steps along look up to ceil(range), with the last step capped at range, and
	 * stops before the first unloaded step. A range of 24.5 gives steps 1 to 25, the last one
	 * landing at 24.5.
	 */
	private Vec3 loadedRay(Vec3 from, Vec3 look, double range) {
		Vec3 end = from;
		for (double d = 1.0D; d <= Math.ceil(range); d += 1.0D) {
			Vec3 next = from.m_82549_(look.m_82490_(Math.min(range, d)));
			if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, end, next)) break;
			end = next;
		}
		return end;
	}
	/**
	 * True once close has run, whether from a failure, a timeout or the normal end.
	 */
	public boolean finished() { return closed; }
	/**
	 * Runs only once: it discards the source and swarm entities, releases the lease and drops
	 * queued dust along with the damage bookkeeping.
	 */
	@Override public void close() {
		if (closed) return;
		closed = true;
		if (source != null) {
			source.m_146870_();
			source = null;
		}
		if (swarm != null) {
			swarm.m_146870_();
			swarm = null;
		}
		lease.close();
		pendingDust.clear();
		targetSpent.clear();
		playerBudgets.clear();
		log("cleanup cast={}", token);
	}
}
