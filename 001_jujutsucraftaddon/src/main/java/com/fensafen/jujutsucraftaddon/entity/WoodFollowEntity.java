/*
 * Runs a wood storm that hovers beside its caster and, once released, rains damaging and cosmetic
 * pieces onto enemies around the caster. held spawns it, and follow keeps it anchored while
 * charging and snapshots look settings into the synced STORM tag. release replaces that tag with a
 * full scene of timings, wave count, damage, cloud height and a ground warning ring. From then on,
 * each fly call refreshes the warning, emits at most one wave of real pieces, sweeps every falling
 * piece against blocks and enemies, adds cosmetic rain and plays due cosmetic impacts. Edits to
 * the scene go to a copy that is set back into STORM. The active* fields hold hit context only
 * while a native attack call runs.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveWoodOwner;
import com.fensafen.jujutsucraftaddon.util.WoodFollowMath;
import com.fensafen.jujutsucraftaddon.util.WoodFollowTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodFragmentHits;
import com.fensafen.jujutsucraftaddon.util.WoodShootingMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.LogicBetrayalProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WoodFollowEntity extends WoodShootingEntity {
	/**
	 * Synced scene tag. It is empty until follow writes the hold snapshot, then replaced wholesale
	 * by release, and from then on it is the only storm state a client sees.
	 */
	private static final EntityDataAccessor<CompoundTag> STORM = SynchedEntityData.m_135353_(WoodFollowEntity.class,
			EntityDataSerializers.f_135042_);
	/**
	 * Entity types in this tag are never treated as enemies, so projectiles and ammo inside the
	 * radius are ignored.
	 */
	private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo"));
	/**
	 * Caps the combined Paths and CosmeticPaths lists and the VisualPieces setting. Half of it
	 * (64) is both the falling-piece count above which cosmetic rain pauses and the per-tick
	 * particle budget.
	 */
	private static final int MAX_VISUALS = 128;
	/**
	 * Resolved back to a living entity on every owner() call. It is set only by held, so a storm
	 * built another way has no owner and no enemies.
	 */
	private UUID followOwner;
	/**
	 * Server-side damaging pieces still in flight. They are not stored in STORM; only their Paths
	 * entries are.
	 */
	private final List<Piece> falling = new ArrayList<>();
	/**
	 * Limits hits per target per wave across all pieces. pieceContact only checks it and hit
	 * consumes it.
	 */
	private final WoodFollowMath.HitBudget hitBudget = new WoodFollowMath.HitBudget();
	/**
	 * A cosmetic landing burst scheduled for a later tick, keyed by the cosmetic piece's negative
	 * id so dropCosmetic can cancel it.
	 */
	private record CosmeticImpact(int piece, Vec3 at, long time) {}
	private final List<CosmeticImpact> cosmeticImpacts = new ArrayList<>();
	/**
	 * Index of the next wave to emit. It also picks the impact sound bit in impactLook and tags
	 * cosmetic paths with the latest wave.
	 */
	private int nextWave;
	/**
	 * nextPiece hands out non-negative ids to real pieces. nextCosmeticPiece is a separate counter
	 * mapped to negative ids.
	 */
	private int nextPiece;
	private int nextCosmeticPiece;
	/**
	 * Bit 0 marks the rumble as played. Bits 1 to 13 mark one impact sound per wave index.
	 */
	private int soundStages;
	private double rawDamage;
	/**
	 * The next three fields are non-null only inside hit or prospectiveAllowed and are cleared in
	 * finally blocks, so callbacks see them only during a native attack call.
	 */
	private UUID activeTarget;
	private WoodFragmentHits activePieceLedger;
	private Piece activeNativePiece;
	/**
	 * Reset at the start of each fly call and shared by every impactLook in that call.
	 */
	private int particlesThisTick;
	/**
	 * Read once at class load and enabled by either property. The counters below change only when
	 * this is true.
	 */
	private static final boolean WORK_METRICS = Boolean.getBoolean("jjkur.wood.follow.metrics")
			|| Boolean.getBoolean("jjkur.wood.follow");
	private int targetQueries;
	private int nativeActivePiecesPeak;
	private int nativeDamageAttempts;
	private int cosmeticTerrainQueries;
	private int cosmeticThrottledTicks;
	private long targetCandidates;
	private long nativeWorkNanos;
	private long nativeWorkNanosPeak;

	public record WorkStats(
			int targetQueries,
			long targetCandidates,
			int nativeActivePieces,
			int nativeActivePiecesPeak,
			int nativeDamageAttempts,
			int cosmeticActivePaths,
			int cosmeticTerrainQueries,
			int cosmeticThrottledTicks,
			long nativeWorkNanos,
			long nativeWorkNanosPeak) {}

	/**
	 * All counters are cumulative, except that nativeWorkNanos covers only the latest fly call and
	 * the active piece and path counts are sampled at call time.
	 */
	public WorkStats workStats() {
		return new WorkStats(targetQueries, targetCandidates, falling.size(), nativeActivePiecesPeak,
				nativeDamageAttempts, stormData().m_128437_("CosmeticPaths", 10).size(),
				cosmeticTerrainQueries, cosmeticThrottledTicks, nativeWorkNanos, nativeWorkNanosPeak);
	}

	/**
	 * A real damaging piece that moves in a straight line from from to end over life ticks,
	 * starting at tick start. It remembers the owner's x, z and radius at its wave so its hit area
	 * does not drift with the owner.
	 */
	private static final class Piece {
		final int id;
		final int wave;
		final Vec3 from;
		final Vec3 end;
		final long start;
		final double life;
		final double damage;
		final double ownerX;
		final double ownerZ;
		final double radius;
		/**
		 * Per-piece ledger, begun and ended around each hit and exposed as activePieceLedger to
		 * the native checks.
		 */
		final WoodFragmentHits hits = new WoodFragmentHits();
		/**
		 * Last sampled point, so each tick sweeps only the segment from here to the new point.
		 */
		Vec3 previous;

		Piece(int id, int wave, Vec3 from, Vec3 end, long start, double speed, double damage,
				double ownerX, double ownerZ, double radius) {
			this.id = id;
			this.wave = wave;
			this.from = from;
			this.end = end;
			this.start = start;
			this.damage = damage;
			this.ownerX = ownerX;
			this.ownerZ = ownerZ;
			this.radius = radius;
			// Life in ticks is distance divided by speed. A 20-block drop at speed 2 gives 10
			// ticks, and speed is clamped to at least 0.1 in release.
			this.life = from.m_82554_(end) / speed;
			this.previous = from;
		}

		/**
		 * Clamps the fraction to 0..1 and guards the divisor with 0.001, so a zero-length path
		 * returns end instead of dividing by zero. For example, age 5 on life 10 gives the
		 * midpoint.
		 */
		Vec3 point(double age) {
			return from.m_165921_(end, Math.max(0, Math.min(1, age / Math.max(0.001, life))));
		}
	}

	public WoodFollowEntity(EntityType<? extends WoodFollowEntity> type, Level level) { super(type, level); }
	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Registers STORM with an empty tag, so fired() is false and the hold values fall back to
		// config until a snapshot is written.
		f_19804_.m_135372_(STORM, new CompoundTag());
	}

	/**
	 * Sets owner, follow UUID and carrier marker, and places the storm at its anchor with charge 0
	 * before adding it, so it appears at the hold point. The ServerLevel cast means this must run
	 * server-side.
	 */
	public static WoodFollowEntity held(LivingEntity player) {
		WoodFollowEntity storm = new WoodFollowEntity(JujutsucraftaddonModEntities.WOOD_FOLLOW.get(), player.m_9236_());
		storm.setOwner(player);
		storm.followOwner = player.m_20148_();
		storm.getPersistentData().m_128359_("jjkur_gc_carrier_ability", "wood_follow");
		storm.follow(player, 0);
		((ServerLevel) player.m_9236_()).m_7967_(storm);
		return storm;
	}

	@Override
	public void follow(LivingEntity player, double charge) {
		// Size is blended between size_min and size_max by charge.
		appearance(charge, WoodShootingMath.blend(value("size_min"), value("size_max"), charge), 0);
		// The look snapshot is written only when none exists, so the held storm keeps the values
		// it started with until release writes a new scene.
		if (!stormData().m_128441_("CellSeam")) {
			CompoundTag held = new CompoundTag();
			putLook(held);
			f_19804_.m_135381_(STORM, held);
		}
		m_146884_(anchor(player, 1f, side()));
	}

	private static double value(String suffix) {
		return WoodTechnique.value("wood.follow." + suffix);
	}

	/**
	 * Forward is the look vector flattened to the horizontal plane. Looking straight up or down
	 * makes that nearly zero length, so forward is rebuilt from yaw instead. Right is forward
	 * turned a quarter turn, (z, 0, -x).
	 */
	@Override
	public Vec3 anchor(Entity owner, float partial, double size) {
		Vec3 look = owner.m_20252_(partial).m_82541_();
		Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
		if (forward.m_82556_() < .01)
			forward = new Vec3(-Math.sin(Math.toRadians(owner.m_146908_())), 0, Math.cos(Math.toRadians(owner.m_146908_())));
		Vec3 right = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
		// Pushes out along the look by the hold distance plus a size-scaled amount, and sideways
		// by half a cube face diagonal (size * √2 / 2) plus a gap. For size 2 the sideways push is
		// about 1.41 plus the gap. The result is then lowered by the drop.
		Vec3 center = owner.m_20299_(partial).m_82549_(
				look.m_82490_(holdValue("HoldDistance", "hold_distance") + size * holdValue("HoldForwardScale", "hold_forward_scale")))
				.m_82549_(right.m_82490_(size * Math.sqrt(2) * .5 + holdValue("HoldSideGap", "hold_side_gap")))
				.m_82520_(0, -holdValue("HoldDrop", "hold_drop"), 0);
		// Y is floored at the owner's position plus half the size plus the clearance, so looking
		// down cannot sink the storm into the floor.
		return new Vec3(center.f_82479_,
				Math.max(center.f_82480_, owner.m_20318_(partial).f_82480_ + size * .5 + holdValue("FloorClearance", "floor_clearance")),
				center.f_82481_);
	}

	/**
	 * A value in the STORM snapshot wins over live config, so the synced look stays consistent for
	 * everyone reading the tag.
	 */
	private double holdValue(String snapshot, String key) {
		return stormData().m_128441_(snapshot) ? stormData().m_128459_(snapshot) : value(key);
	}

	/**
	 * Copies every look setting into the tag and clamps the integer and wind settings. Precharge
	 * is at least 0, collapse is 0..6, rain per tick 1..12, wind 0..0.65, streak segments 1..4,
	 * warning segments 8..48 and chip air ticks 1..12.
	 */
	private static void putLook(CompoundTag tag) {
		tag.m_128347_("HoldDistance", value("hold_distance"));
		tag.m_128347_("HoldDrop", value("hold_drop"));
		tag.m_128347_("HoldForwardScale", value("hold_forward_scale"));
		tag.m_128347_("HoldSideGap", value("hold_side_gap"));
		tag.m_128347_("FloorClearance", value("floor_clearance"));
		tag.m_128347_("SizeMin", value("size_min"));
		tag.m_128347_("CellSeam", value("cell_seam"));
		tag.m_128347_("CellInset", value("cell_inset"));
		tag.m_128347_("CellWobble", value("cell_wobble"));
		tag.m_128347_("CloudDepth", value("cloud_depth"));
		tag.m_128347_("RiseSpin", value("rise_spin"));
		tag.m_128347_("FallSpin", value("fall_spin"));
		tag.m_128347_("CloudRotation", value("cloud_rotation"));
		tag.m_128347_("CloudPieceSize", value("cloud_piece_size"));
		tag.m_128347_("CloudTurbulence", value("cloud_turbulence"));
		tag.m_128347_("CloudBoil", value("cloud_boil"));
		tag.m_128405_("CloudPrechargeTicks", Math.max(0, (int) value("cloud_precharge_ticks")));
		tag.m_128405_("CloudCollapseTicks", Math.max(0, Math.min(6, (int) value("cloud_collapse_ticks"))));
		tag.m_128347_("RumbleVolume", value("rumble_volume"));
		tag.m_128347_("RumblePitch", value("rumble_pitch"));
		tag.m_128405_("RainPerTick", Math.max(1, Math.min(12, (int) value("rain_per_tick"))));
		tag.m_128347_("RainWind", Math.max(0, Math.min(.65, value("rain_wind"))));
		tag.m_128347_("FinaleMultiplier", value("finale_multiplier"));
		tag.m_128347_("RainVisualScale", value("rain_visual_scale"));
		tag.m_128347_("StreakLength", value("streak_length"));
		tag.m_128347_("StreakWidth", value("streak_width"));
		tag.m_128405_("StreakSegments", Math.max(1, Math.min(4, (int) value("streak_segments"))));
		tag.m_128405_("WarningTicks", Math.max(0, (int) value("warning_ticks")));
		tag.m_128405_("WarningRefreshTicks", Math.max(1, (int) value("warning_refresh_ticks")));
		tag.m_128405_("WarningSegments", Math.max(8, Math.min(48, (int) value("warning_segments"))));
		tag.m_128347_("WarningWidth", value("warning_width"));
		tag.m_128347_("ChipSize", value("chip_size"));
		tag.m_128405_("ChipAirTicks", Math.max(1, Math.min(12, (int) value("chip_air_ticks"))));
	}

	@Override
	public float spin(float partial) { return 0f; }
	/**
	 * Start is written only by release, so its presence marks the storm as fired.
	 */
	@Override
	public boolean fired() { return stormData().m_128441_("Start"); }
	@Override
	public Vec3 visualPosition(float partial) {
		Entity owner = visualOwner();
		if (!fired()) return owner == null ? m_20182_() : anchor(owner, partial, visualSize(partial));
		if (stormAge(partial) < 0) {
			CompoundTag scene = stormData();
			return new Vec3(scene.m_128459_("OriginX"), scene.m_128459_("OriginY"), scene.m_128459_("OriginZ"));
		}
		return owner == null ? m_20182_() : owner.m_20318_(partial);
	}
	@Override
	public float visualSize(float partial) {
		return Math.max((float) holdValue("SizeMin", "size_min"), super.visualSize(partial));
	}
	/**
	 * Returns the synced tag itself, so any code that edits it copies it first and sets the copy
	 * back.
	 */
	public CompoundTag stormData() { return f_19804_.m_135370_(STORM); }
	/**
	 * Negative for two ticks after release, because Start is set to the release tick plus 2.
	 */
	public double stormAge(float partial) { return (double) m_9236_().m_46467_() + partial - stormData().m_128454_("Start"); }
	public double radius() { return stormData().m_128459_("Radius"); }
	public boolean ownedBy(UUID owner) { return owner.equals(followOwner); }
	/**
	 * Returns 0 before release. Otherwise the phase comes from age against rise, cloud and
	 * rain-end timings.
	 */
	public int phase() {
		if (!fired()) return 0;
		CompoundTag s = stormData();
		return WoodFollowMath.phase(stormAge(0), s.m_128451_("RiseTicks"), s.m_128451_("CloudTicks"), s.m_128459_("RainEnd"));
	}
	/**
	 * End already includes DebrisTicks, so pieces have time to settle before the storm goes away.
	 */
	public boolean finished() { return m_213877_() || fired() && stormAge(0) >= stormData().m_128459_("End"); }
	@Override
	protected boolean holdingValid(LivingEntity player) { return castOwns(player); }

	/**
	 * An owner entity defers to its own owns check. A server player defers to the technique
	 * registry. Any other entity never owns the storm.
	 */
	private boolean castOwns(LivingEntity owner) {
		return owner instanceof PlanksSteveEntity steve ? steve.owns(this)
				: owner instanceof ServerPlayer player && WoodFollowTechnique.owns(player, this);
	}

	@Override
	protected void shatter() { this.m_146870_(); }

	/**
	 * Returns early once fired, so repeated releases cannot restart the scene. Builds a fresh
	 * scene tag with the look snapshot and timing, then publishes it in one set.
	 */
	public void release(LivingEntity player, double charge) {
		if (fired()) return;
		appearance(charge, side(), 0);
		this.m_21195_(MobEffects.f_19600_);
		SetRangedAmmoProcedure.execute(player, this);
		rawDamage = AbilityRegistry.find("wood_follow").vanillaDamage();
		CompoundTag scene = new CompoundTag();
		putLook(scene);
		// Start is two ticks ahead, which gives the negative-age window used by fly and
		// visualPosition.
		scene.m_128356_("Start", m_9236_().m_46467_() + 2);
		// The seed XORs both halves of this entity's UUID, so cosmetic layout is fixed per storm
		// and identical for anyone reading the tag.
		scene.m_128356_("Seed", m_20148_().getMostSignificantBits() ^ m_20148_().getLeastSignificantBits());
		scene.m_128405_("RiseTicks", Math.max(1, (int) value("rise_ticks")));
		scene.m_128405_("CloudTicks", Math.max(0, (int) value("cloud_ticks")));
		scene.m_128405_("Waves", WoodFollowMath.waves(value("waves_min"), value("waves_max"), charge));
		scene.m_128405_("Interval", Math.max(1, (int) value("wave_interval")));
		scene.m_128405_("DebrisTicks", Math.max(1, (int) value("debris_ticks")));
		scene.m_128347_("Height", value("height"));
		scene.m_128347_("Speed", Math.max(.1, value("fall_speed")));
		scene.m_128347_("Radius", WoodShootingMath.blend(value("radius_min"), value("radius_max"), charge));
		// Splits the registry damage across the waves according to charge, so more waves do not
		// simply multiply the total.
		scene.m_128347_("Damage", WoodFollowMath.perWaveDamage(rawDamage, value("damage_fraction_min"), charge, scene.m_128451_("Waves")));
		scene.m_128347_("Size", side());
		scene.m_128405_("VisualPieces", Math.max(1, Math.min(MAX_VISUALS, (int) value("visual_pieces"))));
		scene.m_128405_("Chips", Math.max(0, Math.min(8, (int) value("chip_count"))));
		scene.m_128405_("Particles", Math.max(0, Math.min(16, (int) value("particle_count"))));
		scene.m_128347_("SoundVolume", value("sound_volume"));
		scene.m_128347_("PieceSize", value("piece_size"));
		scene.m_128347_("ChipSpeed", value("chip_speed"));
		scene.m_128347_("ChipGravity", value("chip_gravity"));
		putPosition(scene, "Origin", m_20182_());
		// Cloud starts above the caster and is moved over the owner's current position at each
		// wave.
		putPosition(scene, "Cloud", player.m_20182_().m_82520_(0, scene.m_128459_("Height"), 0));
		// The fall distance passed in is height plus radius plus 1, which is a margin so the rain
		// window outlasts the longest expected drop.
		double end = WoodFollowMath.rainEnd(scene.m_128451_("RiseTicks"), scene.m_128451_("CloudTicks"),
				scene.m_128451_("Waves"), scene.m_128451_("Interval"),
				scene.m_128459_("Height") + scene.m_128459_("Radius") + 1, scene.m_128459_("Speed"));
		scene.m_128347_("RainEnd", end);
		scene.m_128347_("End", end + scene.m_128451_("DebrisTicks"));
		scene.m_128365_("WarningGround", warningGround(player, scene));
		// Setting the sample age to minus the refresh interval makes the first check pass at age
		// 0, because 0 - (-R) equals R.
		scene.m_128405_("WarningSampleAge", -scene.m_128451_("WarningRefreshTicks"));
		scene.m_128356_("WarningGroundTime", m_9236_().m_46467_());
		scene.m_128347_("WarningGroundOwnerY", player.m_20186_());
		scene.m_128365_("Paths", new ListTag());
		scene.m_128365_("CosmeticPaths", new ListTag());
		f_19804_.m_135381_(STORM, scene);
		sceneSound(SoundEvents.f_12630_, player.m_20182_(), .65f, .6f);
		log("W04 RELEASE id={} time={} charge={} radius={} waves={} raw={} perWave={} end={}",
				m_19879_(), m_9236_().m_46467_(), charge, radius(), scene.m_128451_("Waves"),
				rawDamage, scene.m_128459_("Damage"), scene.m_128459_("End"));
	}

	/**
	 * With an empty name this writes plain X, Y and Z keys, which the warning points and path
	 * starts use.
	 */
	private static void putPosition(CompoundTag tag, String name, Vec3 point) {
		tag.m_128347_(name + "X", point.f_82479_);
		tag.m_128347_(name + "Y", point.f_82480_);
		tag.m_128347_(name + "Z", point.f_82481_);
	}

	/**
	 * Places count points evenly on a circle of the scene radius, so 8 points sit 45 degrees
	 * apart. For each point it casts a ray from cloud height to 64 blocks below the owner. Each
	 * point is stored relative to the owner. A miss or an unloaded chunk keeps the owner's height
	 * plus 0.025 and marks the point invalid.
	 */
	private ListTag warningGround(LivingEntity owner, CompoundTag scene) {
		ListTag points = new ListTag();
		Vec3 center = owner.m_20182_();
		int count = scene.m_128451_("WarningSegments");
		for (int i = 0; i < count; i++) {
			double angle = i * Math.PI * 2 / count;
			Vec3 from = center.m_82520_(Math.cos(angle) * scene.m_128459_("Radius"), scene.m_128459_("Height"), Math.sin(angle) * scene.m_128459_("Radius"));
			Vec3 low = new Vec3(from.f_82479_, center.f_82480_ - 64, from.f_82481_);
			CompoundTag point = new CompoundTag();
			Vec3 ground = center.m_82520_(from.f_82479_ - center.f_82479_, .025, from.f_82481_ - center.f_82481_);
			boolean valid = false;
			if (loaded(from) && loaded(low)) {
				BlockHitResult contact = m_9236_().m_45547_(new ClipContext(from, low,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
				if (contact.m_6662_() != HitResult.Type.MISS) {
					ground = contact.m_82450_().m_82520_(0, .025, 0);
					valid = true;
				}
			}
			point.m_128379_("Valid", valid);
			putPosition(point, "", ground.m_82546_(center));
			points.add(point);
		}
		return points;
	}

	/**
	 * Resamples only while age is under WarningTicks and at least WarningRefreshTicks after the
	 * last sample. For example, with refresh 5 and last sample 10, ages 11 to 14 return early.
	 */
	private void refreshWarning(LivingEntity owner, double age) {
			CompoundTag scene = stormData();
			if (age >= scene.m_128451_("WarningTicks")
					|| age - scene.m_128451_("WarningSampleAge") < scene.m_128451_("WarningRefreshTicks"))
				return;
			CompoundTag data = scene.m_6426_();
			ListTag points = warningGround(owner, scene);
			data.m_128365_("WarningGround", points);
			data.m_128356_("WarningGroundTime", m_9236_().m_46467_());
			data.m_128347_("WarningGroundOwnerY", owner.m_20186_());
			data.m_128405_("WarningSampleAge", (int) age);
			f_19804_.m_135381_(STORM, data);
			// Valid count and ground height range are computed only for the log line. With no
			// valid points both are logged as NaN.
			int valid = 0;
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < points.size(); i++) {
				CompoundTag point = points.m_128728_(i);
				if (!point.m_128471_("Valid"))
					continue;
				double y = owner.m_20186_() + point.m_128459_("Y");
				valid++;
				min = Math.min(min, y);
				max = Math.max(max, y);
			}
			log("W04 WARNING_REFRESH id={} time={} age={} owner=({},{},{}) count={} valid={} minGroundY={} maxGroundY={}",
					m_19879_(), m_9236_().m_46467_(), age, owner.m_20185_(), owner.m_20186_(),
					owner.m_20189_(), points.size(), valid, valid == 0 ? Double.NaN : min, valid == 0 ? Double.NaN : max);
	}

	/**
	 * Returns null on the client or without a follow UUID, which makes enemy reject every target.
	 */
	private LivingEntity owner() {
		return followOwner != null && m_9236_() instanceof ServerLevel server
				? PlanksSteveWoodOwner.resolve(server, followOwner) : null;
	}

	/**
	 * Rejects the owner, this storm, targets in another level, dead, removed or spectating
	 * targets, other wood entities, ranged ammo, allies of the owner and members of the owner's
	 * team.
	 */
	private boolean enemy(Entity target) {
		LivingEntity owner = owner();
		return owner != null && target != null && target != owner && target != this
				&& target.m_9236_() == m_9236_() && target.m_6084_() && !target.m_213877_()
				&& !target.m_5833_() && !(target instanceof WoodShootingEntity)
				&& !(target instanceof WoodFragmentEntity)
				&& !target.m_6095_().m_204039_(RANGED_AMMO)
				&& !owner.m_7307_(target)
				&& !(owner.m_5647_() != null && owner.m_5647_().equals(target.m_5647_()));
	}

	/**
	 * Passes only for the one target currently being processed. It asks the ledger without
	 * spending a hit, and requires the target to sit inside the active piece's wave circle.
	 */
	public boolean nativeTargetAllowed(Entity target) {
		return enemy(target) && activeTarget != null && target.m_20148_().equals(activeTarget)
				&& activePieceLedger != null && activePieceLedger.allows(target.m_20148_())
				&& activeWaveAllows(target);
	}

	/**
	 * Same gate as nativeTargetAllowed, but the ledger consume runs last, so a target failing an
	 * earlier check does not spend its hit.
	 */
	public boolean consumeNativeHit(LivingEntity target) {
		return enemy(target) && activeTarget != null && target.m_20148_().equals(activeTarget)
				&& activePieceLedger != null && activeWaveAllows(target)
				&& activePieceLedger.consume(target.m_20148_());
	}

	/**
	 * With no active piece, as in the prospective check from emitWave, the wave-radius test is
	 * skipped.
	 */
	private boolean activeWaveAllows(Entity target) {
		return activeNativePiece == null || waveContains(activeNativePiece, target);
	}

	/**
	 * Uses the target's box centre against the owner position saved in the piece, not the owner's
	 * current position.
	 */
	private static boolean waveContains(Piece piece, Entity target) {
		Vec3 center = target.m_20191_().m_82399_();
		return WoodFollowMath.inWaveRadius(center.f_82479_, center.f_82481_, piece.ownerX,
				piece.ownerZ, piece.radius);
	}

	private boolean nativeEnemy(LivingEntity target) {
		return enemy(target) && (LogicAttackProcedure.execute(m_9236_(), this, target)
				|| LogicBetrayalProcedure.execute(m_9236_(), this, target));
	}

	/**
	 * Removes the storm once the caster no longer owns it. It does nothing during the lead-in and
	 * removes itself once finished. Otherwise it moves onto the owner and runs one step of the
	 * scene.
	 */
	@Override
	protected void fly(LivingEntity owner) {
		if (!castOwns(owner)) { this.m_146870_(); return; }
		CompoundTag scene = stormData();
		double age = stormAge(0);
		if (age < 0) return;
		if (finished()) { log("W04 END id={} time={} pieces={} reason=complete", m_19879_(), m_9236_().m_46467_(), nextPiece); this.m_146870_(); return; }
		m_146884_(owner.m_20182_());
		particlesThisTick = 0;
		refreshWarning(owner, age);
		double rainStart = WoodFollowMath.rainStart(scene.m_128451_("RiseTicks"), scene.m_128451_("CloudTicks"));
		// The rumble plays once, the first time age reaches RiseTicks.
		if ((soundStages & 1) == 0 && age >= scene.m_128451_("RiseTicks")) {
			soundStages |= 1;
			sceneSound(SoundEvents.f_12090_, owner.m_20182_().m_82520_(0, 5, 0), (float) scene.m_128459_("RumbleVolume"), (float) scene.m_128459_("RumblePitch"));
		}
		long nativeStarted = WORK_METRICS ? System.nanoTime() : 0;
		// At most one wave is emitted per call. If calls fall behind the schedule, the remaining
		// waves come out one per call.
		if (nextWave < scene.m_128451_("Waves")
				&& age >= rainStart + nextWave * scene.m_128451_("Interval")) {
			emitWave(owner, nextWave++);
			sceneSound(SoundEvents.f_12317_, owner.m_20182_().m_82520_(0, 6, 0), .55f, 1.15f);
		}
		// Pieces start one tick after creation, so they are skipped until then. A non-null contact
		// means a wall or an unloaded chunk ends the piece. Reaching its life also ends it. Either
		// way a burst plays and the path gets its impact point before removal.
		Iterator<Piece> iterator = falling.iterator();
		while (iterator.hasNext()) {
			Piece piece = iterator.next();
			double pieceAge = m_9236_().m_46467_() - piece.start;
			if (pieceAge <= 0) continue;
			Vec3 end = piece.point(pieceAge);
			Contact hit = pieceContact(piece.previous, end, piece);
			if (hit != null) {
				if (hit.target() != null) hit(piece, hit.target(), hit.position());
				impactLook(hit.position());
				updatePath(piece, hit.position());
				iterator.remove();
			} else if (pieceAge >= piece.life) {
				impactLook(end);
				updatePath(piece, end);
				iterator.remove();
			} else {
				piece.previous = end;
			}
		}
		// The timing covers wave emission and piece stepping only, not cosmetic rain.
		if (WORK_METRICS) {
			nativeWorkNanos = System.nanoTime() - nativeStarted;
			nativeWorkNanosPeak = Math.max(nativeWorkNanosPeak, nativeWorkNanos);
		}
		emitCosmeticRain(owner, age, rainStart);
		// Cosmetic impacts play on or after their scheduled tick, which was worked out from path
		// length when the piece was emitted.
		Iterator<CosmeticImpact> iterator1 = cosmeticImpacts.iterator();
		while (iterator1.hasNext()) {
			CosmeticImpact impact = iterator1.next();
			if (m_9236_().m_46467_() < impact.time()) continue;
			impactLook(impact.at());
			iterator1.remove();
		}
	}

	/**
	 * Moves the cloud over the owner and prunes finished paths. It then gives every enemy in the
	 * radius that passes the native logic its own piece. Enemies are found with a box query and
	 * then filtered by the horizontal circle.
	 */
	private void emitWave(LivingEntity owner, int wave) {
		CompoundTag scene = stormData();
		Vec3 cloud = owner.m_20182_().m_82520_(0, scene.m_128459_("Height"), 0);
		CompoundTag data = scene.m_6426_();
		putPosition(data, "Cloud", cloud);
		ListTag paths = data.m_128437_("Paths", 10);
		for (int i = paths.size() - 1; i >= 0; i--) {
			CompoundTag path = paths.m_128728_(i);
			if (m_9236_().m_46467_() > path.m_128454_("Start") + path.m_128459_("Life") + scene.m_128451_("DebrisTicks"))
				paths.remove(i);
		}
		int targets = 0;
		int visible = 0;
		List<LivingEntity> found = m_9236_().m_6443_(LivingEntity.class,
				owner.m_20191_().m_82400_(radius()), this::enemy);
		if (WORK_METRICS) {
			targetQueries++;
			targetCandidates += found.size();
		}
		for (LivingEntity target : found) {
			AABB box = target.m_20191_();
			Vec3 aim = box.m_82399_();
			if (!WoodFollowMath.inRadius(aim.f_82479_ - owner.m_20185_(), aim.f_82481_ - owner.m_20189_(), radius()))
				continue;
			if (!prospectiveAllowed(target)) continue;
			// Each target gets its own piece dropped straight down from the cloud onto it
			Vec3 from = new Vec3(aim.f_82479_, cloud.f_82480_, aim.f_82481_);
			// The end point is 0.4 below the target's feet, so the sweep passes through the whole
			// body. The piece is skipped if the cloud is not at least 0.2 above the target's head
			// or if either end is in an unloaded chunk.
			Vec3 end = new Vec3(aim.f_82479_, box.f_82289_ - .4, aim.f_82481_);
			if (from.f_82480_ <= box.f_82292_ + .2 || !loaded(from) || !loaded(end)) continue;
			Piece piece = new Piece(nextPiece++, wave, from, end,
						m_9236_().m_46467_() + 1, scene.m_128459_("Speed"),
						scene.m_128459_("Damage"), owner.m_20185_(), owner.m_20189_(), radius());
			falling.add(piece);
			targets++;
			if (WORK_METRICS) {
				nativeActivePiecesPeak = Math.max(nativeActivePiecesPeak, falling.size());
			}
			// Pushes RainEnd and End out if this piece would land after the current rain window.
			extendRain(data, piece.start + piece.life);
			// Only the visual is capped. The piece is still added to falling and can deal damage,
			// as the VISUAL_CAP log notes.
			if (paths.size() < MAX_VISUALS) {
				paths.add(path(piece));
				visible++;
			}
		}
		ListTag cosmetics = data.m_128437_("CosmeticPaths", 10);
		while (paths.size() + cosmetics.size() > MAX_VISUALS) dropCosmetic(cosmetics, 0);
		data.m_128405_("EmittedWaves", wave + 1);
		data.m_128365_("Paths", paths);
		data.m_128365_("CosmeticPaths", cosmetics);
		f_19804_.m_135381_(STORM, data);
		log("W04 WAVE id={} wave={} targets={} visible={} cloud={}", m_19879_(), wave, targets, visible, cloud);
		if (visible < targets)
			log("W04 VISUAL_CAP id={} wave={} targets={} visible={} gameplayUncapped=true", m_19879_(), wave, targets, visible);
	}

	/**
	 * Cosmetic rain runs only between rainStart and RainEnd, and pauses while more than 64 real
	 * pieces are falling.
	 */
	private void emitCosmeticRain(LivingEntity owner, double age, double rainStart) {
		CompoundTag scene = stormData();
		if (age < rainStart || age >= scene.m_128459_("RainEnd")) {
			return;
		}
		if (falling.size() > MAX_VISUALS / 2) {
			if (WORK_METRICS) {
				cosmeticThrottledTicks++;
			}
			log("W04 COSMETIC_THROTTLE id={} time={} nativeActive={} cosmeticOnly=true",
					m_19879_(), m_9236_().m_46467_(), falling.size());
			return;
		}
		CompoundTag data = scene.m_6426_();
		ListTag paths = data.m_128437_("Paths", 10);
		ListTag cosmetics = data.m_128437_("CosmeticPaths", 10);
		long now = m_9236_().m_46467_();
		for (int i = paths.size() - 1; i >= 0; i--) {
			CompoundTag path = paths.m_128728_(i);
			if (now > path.m_128454_("Start") + path.m_128459_("Life") + scene.m_128451_("DebrisTicks"))
				paths.remove(i);
		}
		for (int i = cosmetics.size() - 1; i >= 0; i--) {
			CompoundTag path = cosmetics.m_128728_(i);
			if (now > path.m_128454_("Impact") + scene.m_128451_("DebrisTicks")) {
				dropCosmetic(cosmetics, i);
			}
		}
		Vec3 cloud = owner.m_20182_().m_82520_(0, scene.m_128459_("Height"), 0);
		int emitted = 0;
		int count = Math.max(1, scene.m_128451_("VisualPieces"));
		// Finale covers the last CloudCollapseTicks before RainEnd. There attempts are
		// ceil(RainPerTick * max(1, FinaleMultiplier)) capped at 16, so RainPerTick 6 with
		// multiplier 2 gives 12 attempts.
		boolean finale = scene.m_128451_("CloudCollapseTicks") > 0
				&& age >= scene.m_128459_("RainEnd") - scene.m_128451_("CloudCollapseTicks");
		int attempts = finale ? Math.min(16, (int) Math.ceil(scene.m_128451_("RainPerTick")
				* Math.max(1, scene.m_128459_("FinaleMultiplier"))))
				: Math.min(12, scene.m_128451_("RainPerTick"));
		// Attempts stop early once paths and cosmetics reach the visual cap. Skipped attempts
		// still use up a sequence number.
		for (int n = 0; n < attempts && paths.size() + cosmetics.size() < MAX_VISUALS; n++) {
			int sequence = nextCosmeticPiece++;
			// Cosmetic pieces use negative ids so they never collide with real pieces
			int id = -1 - sequence;
			// Picks a cloud slot from a seeded draw. The min keeps the index at most count - 1
			// even if the draw reaches 1.
			int index = Math.min(count - 1, (int) (WoodSlamMassMath.random(scene.m_128454_("Seed") + sequence, 27) * count));
			double cloudSize = scene.m_128459_("CloudPieceSize")
					* (1 + .2 * WoodSlamMassMath.random(scene.m_128454_("Seed") + index, 8));
			// Caps cloud piece size at radius * 2 / √3.
			cloudSize = Math.min(cloudSize, radius() * 2 / Math.sqrt(3));
			WoodFollowMath.Point offset = WoodFollowMath.cloudStormPoint(index, count, scene.m_128454_("Seed"),
					radius(), age, scene.m_128459_("CloudDepth"), scene.m_128459_("CloudRotation"),
					scene.m_128459_("CloudTurbulence"), cloudSize, scene.m_128459_("CloudBoil"),
					rainStart, scene.m_128459_("RainEnd"), scene.m_128451_("CloudPrechargeTicks"),
					scene.m_128451_("CloudCollapseTicks"));
			double visibleSize = WoodFollowMath.rainVisualSize(scene.m_128454_("Seed"), id,
					scene.m_128459_("PieceSize"), scene.m_128459_("RainVisualScale"));
			// The horizontal start comes from a hail point spread over the whole radius, while the
			// height comes from the cloud slot.
			WoodFollowMath.Point fullArea = WoodFollowMath.hailPoint(sequence, scene.m_128454_("Seed"),
					radius(), visibleSize);
			WoodFollowMath.Point rainOrigin = new WoodFollowMath.Point(fullArea.x(), offset.y(),
					fullArea.z());
			Vec3 from = cloud.m_82520_(rainOrigin.x(), rainOrigin.y(), rainOrigin.z());
			WoodFollowMath.Point windEnd = WoodFollowMath.cosmeticWindEnd(rainOrigin,
					scene.m_128454_("Seed"), radius(), scene.m_128459_("RainWind"));
			Vec3 low = new Vec3(cloud.f_82479_ + windEnd.x(), owner.m_20186_() - 64, cloud.f_82481_ + windEnd.z());
			// The ground probe drops straight down at the wind-shifted x and z, from cloud height
			// to 64 blocks below the owner. A miss, or a landing that is not below the start,
			// drops the attempt.
			Vec3 probe = new Vec3(low.f_82479_, from.f_82480_, low.f_82481_);
			if (!loaded(from) || !loaded(probe) || !loaded(low))
				continue;
			if (WORK_METRICS) {
				cosmeticTerrainQueries++;
			}
			BlockHitResult ground = m_9236_().m_45547_(new ClipContext(probe, low,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			if (ground.m_6662_() == HitResult.Type.MISS) continue;
			Vec3 end = ground.m_82450_().m_82520_(0, scene.m_128459_("PieceSize") * .5, 0);
			if (end.f_82480_ >= from.f_82480_ - .05) continue;
			if (WORK_METRICS) {
				cosmeticTerrainQueries++;
			}
			// A second ray along the slanted path catches walls between cloud and ground, and the
			// piece stops there instead.
			BlockHitResult obstacle = m_9236_().m_45547_(new ClipContext(from, end,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			if (obstacle.m_6662_() != HitResult.Type.MISS) {
				end = obstacle.m_82450_().m_82520_(0, scene.m_128459_("PieceSize") * .5, 0);
			}
			if (end.f_82480_ >= from.f_82480_ - .05) continue;
			double life = from.m_82554_(end) / scene.m_128459_("Speed");
			long start = now + 1;
			long impact = start + (long) Math.ceil(life);
			// Pieces that would land after RainEnd are dropped, so cosmetic rain never extends the
			// storm, unlike real pieces.
			if (impact - scene.m_128454_("Start") > scene.m_128459_("RainEnd")) continue;
			CompoundTag path = new CompoundTag();
			path.m_128405_("Piece", id);
			// Tags the path with the last emitted wave, or 0 before any wave.
			path.m_128405_("Wave", Math.max(0, nextWave - 1));
			path.m_128356_("Start", start);
			path.m_128347_("Life", life);
			path.m_128356_("Impact", impact);
			path.m_128347_("Size", scene.m_128459_("PieceSize"));
			putPosition(path, "", from);
			putPosition(path, "End", end);
			// The landing point is known in advance, so Impact is written at once rather than
			// through updatePath.
			putPosition(path, "Impact", end);
			cosmetics.add(path);
			cosmeticImpacts.add(new CosmeticImpact(id, end, impact));
			emitted++;
		}
		// Running total kept in the scene across all calls.
		data.m_128405_("CosmeticEmitted", data.m_128451_("CosmeticEmitted") + emitted);
		data.m_128365_("Paths", paths);
		data.m_128365_("CosmeticPaths", cosmetics);
		f_19804_.m_135381_(STORM, data);
		if (emitted > 0) {
			log("W04 COSMETIC id={} time={} age={} emitted={} activePaths={} rainEnd={}",
					m_19879_(), now, age, emitted, paths.size() + cosmetics.size(),
					data.m_128459_("RainEnd"));
		}
	}

	/**
	 * Removes the path and cancels its pending impact burst, so no particles appear for a piece
	 * that was never drawn.
	 */
	private void dropCosmetic(ListTag cosmetics, int index) {
		int piece = cosmetics.m_128728_(index).m_128451_("Piece");
		cosmetics.remove(index);
		cosmeticImpacts.removeIf(impact -> impact.piece() == piece);
	}

	/**
	 * RainEnd is stored relative to Start. A piece starting at tick 150 with life 12.5 in a storm
	 * started at 100 needs 150 + 12.5 - 100 + 1 = 63.5. End stays DebrisTicks behind RainEnd.
	 */
	private static void extendRain(CompoundTag scene, double lastImpactTime) {
		double end = Math.max(scene.m_128459_("RainEnd"), lastImpactTime - scene.m_128454_("Start") + 1);
		scene.m_128347_("RainEnd", end);
		scene.m_128347_("End", end + scene.m_128451_("DebrisTicks"));
	}

	// Asks the native attack logic whether the target could be hit, using a throwaway ledger
	private boolean prospectiveAllowed(LivingEntity target) {
		// The preview ledger is begun on the target, so the allows check in nativeTargetAllowed
		// can pass without touching the piece's real ledger. The finally clears the context even
		// if the native logic throws.
		WoodFragmentHits preview = new WoodFragmentHits();
		preview.begin(target.m_20148_());
		activeTarget = target.m_20148_();
		activePieceLedger = preview;
		try { return nativeEnemy(target); }
		finally {
			activeTarget = null;
			activePieceLedger = null;
			preview.end();
		}
	}

	/**
	 * Visual record of a real piece. It carries the saved owner position and radius, and
	 * updatePath adds Impact later.
	 */
	private CompoundTag path(Piece piece) {
		CompoundTag path = new CompoundTag();
		path.m_128405_("Piece", piece.id);
		path.m_128405_("Wave", piece.wave);
		path.m_128356_("Start", piece.start);
		path.m_128347_("Life", piece.life);
		path.m_128347_("Size", stormData().m_128459_("PieceSize"));
		path.m_128347_("OwnerX", piece.ownerX);
		path.m_128347_("OwnerZ", piece.ownerZ);
		path.m_128347_("Radius", piece.radius);
		putPosition(path, "", piece.from);
		putPosition(path, "End", piece.end);
		return path;
	}

	/**
	 * Matches the path by piece id. If the piece's visual was capped out, nothing is marked, but
	 * the tag is still set back.
	 */
	private void updatePath(Piece piece, Vec3 impact) {
		CompoundTag data = stormData().m_6426_();
		ListTag paths = data.m_128437_("Paths", 10);
		for (int i = 0; i < paths.size(); i++) {
			CompoundTag path = paths.m_128728_(i);
			if (path.m_128451_("Piece") == piece.id) {
				path.m_128356_("Impact", m_9236_().m_46467_());
				putPosition(path, "Impact", impact);
				break;
			}
		}
		data.m_128365_("Paths", paths);
		f_19804_.m_135381_(STORM, data);
	}

	/**
	 * Floors to block coordinates and shifts by 4 to get chunk coordinates, so x = -1.5 floors to
	 * -2 and lands in chunk -1.
	 */
	private boolean loaded(Vec3 p) {
		return m_9236_().m_7232_(Mth.m_14107_(p.f_82479_) >> 4, Mth.m_14107_(p.f_82481_) >> 4);
	}

	/**
	 * Sweeps the segment expanded by half the piece size. The earliest block-collision fraction
	 * becomes the wall. Enemies inside the wave circle, hit by the sweep and within budget are
	 * collected, and only those before the wall are hit.
	 */
	private Contact pieceContact(Vec3 from, Vec3 to, Piece piece) {
		// In an unloaded chunk the piece ends where it already was, without testing enemies.
		if (!loaded(from) || !loaded(to)) return new Contact(from, null, false);
		double first = Double.POSITIVE_INFINITY;
		double half = stormData().m_128459_("PieceSize") * .5;
		AABB sweep = new AABB(from, to).m_82400_(half);
		for (VoxelShape shape : m_9236_().m_186434_(this, sweep))
			for (AABB box : shape.m_83299_()) {
				double distance = intersection(from, to, box.m_82400_(half));
				if (distance < first) first = distance;
			}
		List<WoodFollowMath.Contact> contacts = new ArrayList<>();
		HashMap<UUID, LivingEntity> targets = new HashMap<>();
		List<LivingEntity> found = m_9236_().m_6443_(LivingEntity.class, sweep, this::enemy);
		if (WORK_METRICS) {
			targetQueries++;
			targetCandidates += found.size();
		}
		for (LivingEntity candidate : found) {
			if (!waveContains(piece, candidate)) continue;
			double distance = intersection(from, to, candidate.m_20191_().m_82400_(half));
			if (!Double.isFinite(distance) || !hitBudget.allows(candidate.m_20148_(), piece.wave)) continue;
			targets.put(candidate.m_20148_(), candidate);
			contacts.add(new WoodFollowMath.Contact(candidate.m_20148_(), distance));
		}
		// Each hit lands at the interpolated point along the segment, and the native logic is
		// checked again with this piece as context.
		for (WoodFollowMath.Contact contact : WoodFollowMath.beforeWall(contacts, first)) {
			LivingEntity target = targets.get(contact.target());
			if (target != null && hitBudget.allows(target.m_20148_(), piece.wave)
					&& prospectiveAllowed(target, piece))
				hit(piece, target, from.m_165921_(to, contact.fraction()));
		}
		// Null means nothing solid was reached and the piece keeps falling. Enemy hits alone never
		// stop it.
		return Double.isFinite(first) ? new Contact(from.m_165921_(to, first), null, true) : null;
	}

	/**
	 * Returns the entry fraction of the segment into the box, and a non-finite value when it
	 * misses.
	 */
	private static double intersection(Vec3 from, Vec3 to, AABB box) {
		return WoodShootingMath.intersection(
				new double[] {from.f_82479_, from.f_82480_, from.f_82481_},
				new double[] {to.f_82479_, to.f_82480_, to.f_82481_},
				new double[] {box.f_82288_, box.f_82289_, box.f_82290_},
				new double[] {box.f_82291_, box.f_82292_, box.f_82293_});
	}

	/**
	 * Sets the piece as context so activeWaveAllows also applies the wave-radius test during the
	 * preview.
	 */
	private boolean prospectiveAllowed(LivingEntity target, Piece piece) {
		activeNativePiece = piece;
		try { return prospectiveAllowed(target); }
		finally { activeNativePiece = null; }
	}

	/**
	 * Checks the wave circle, spends the wave budget and then begins the piece ledger, returning
	 * at the first refusal. The storm is moved to the impact point for the range-attack call and
	 * always moved back in the finally block.
	 */
	private void hit(Piece piece, LivingEntity target, Vec3 at) {
		if (!waveContains(piece, target)) return;
		if (!hitBudget.consume(target.m_20148_(), piece.wave)) {
			log("W04 BUDGET_BLOCK id={} piece={} wave={} target={}",
					m_19879_(), piece.id, piece.wave, target.m_19879_());
			return;
		}
		WoodFragmentHits ledger = piece.hits;
		if (!ledger.begin(target.m_20148_())) return;
		activeTarget = target.m_20148_();
		activePieceLedger = ledger;
		activeNativePiece = piece;
		Vec3 old = m_20182_();
		m_146884_(at);
		float before = target.m_21223_();
		try {
			// These values are written to this entity's persistent data just before the
			// range-attack call and are left there afterwards. Range is the target width plus 0.2,
			// but at least 1.
			CompoundTag p = getPersistentData();
			p.m_128347_("Damage", piece.damage);
			p.m_128347_("Range", Math.max(1, target.m_20205_() + .2));
			p.m_128347_("knockback", .05);
			p.m_128347_("effectConfirm", 2);
			p.m_128347_("cnt6", charge());
			p.m_128379_("noParticle", true);
			p.m_128379_("noEffect", true);
			p.m_128379_("attack", false);
			p.m_128379_("ExtinctionBlock", false);
			Vec3 center = target.m_20191_().m_82399_();
			if (WORK_METRICS) {
				nativeDamageAttempts++;
			}
			RangeAttackProcedure.execute(m_9236_(), center.f_82479_, center.f_82480_, center.f_82481_, this);
		} finally {
			log("W04 HIT id={} piece={} wave={} target={} raw={} before={} after={} delta={} time={}",
					m_19879_(), piece.id, piece.wave, target.m_19879_(), piece.damage, before,
					target.m_21223_(), before - target.m_21223_(), m_9236_().m_46467_());
			activeTarget = null;
			activePieceLedger = null;
			activeNativePiece = null;
			ledger.end();
			m_146884_(old);
		}
	}

	/**
	 * Each call takes at most the Particles setting from the per-tick budget of 64. With 16 per
	 * impact and 56 already used, it gets 8: 2 dust and 6 wood. Dust is at least 1, so a count of
	 * 1 yields no wood burst.
	 */
	private void impactLook(Vec3 at) {
		if (!(m_9236_() instanceof ServerLevel server)) return;
		int count = Math.min(stormData().m_128451_("Particles"),
				Math.max(0, MAX_VISUALS / 2 - particlesThisTick));
		particlesThisTick += count;
		if (count > 0) {
			int dust = Math.max(1, count / 4);
			int wood = count - dust;
			if (wood > 0) {
				server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
						Blocks.f_50705_.m_49966_()), at.f_82479_, at.f_82480_, at.f_82481_,
						wood, .22, .08, .22, .04);
			}
			server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
					Blocks.f_50705_.m_49966_()), at.f_82479_, at.f_82480_ + .025, at.f_82481_,
					dust, .12, .025, .12, .015);
		}
		// Shift binds looser than addition, so this is 1 << (min(12, nextWave) + 1). Each wave
		// index gets one impact sound, and every wave from 12 on shares bit 13.
		int bit = 1 << Math.min(12, nextWave) + 1;
		if ((soundStages & bit) == 0) { soundStages |= bit; sceneSound(SoundEvents.f_12630_, at, .55f, .85f); }
	}

	/**
	 * Volume is scaled by the scene's SoundVolume and plays only on a server level.
	 */
	private void sceneSound(SoundEvent event, Vec3 at, float volume, float pitch) {
		if (m_9236_() instanceof ServerLevel server)
			server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, event,
					SoundSource.PLAYERS, (float) (volume * stormData().m_128459_("SoundVolume")), pitch);
	}

	/**
	 * Unlike WORK_METRICS, this property is read on every call and only jjkur.wood.follow enables
	 * logging.
	 */
	private static void log(String pattern, Object... arguments) {
		if (Boolean.getBoolean("jjkur.wood.follow"))
			JujutsucraftaddonMod.LOGGER.info(pattern, arguments);
	}

	/**
	 * Before release the parent bounds are used. After release the bounds grow to cover the cloud
	 * column, the origin, every path with its debris trail and chip rise, and each warning point.
	 */
	@Override
	public AABB m_6921_() {
		if (!fired()) return super.m_6921_();
		CompoundTag scene = stormData();
		double rainSize = WoodFollowMath.rainVisualSize(0, 0, scene.m_128459_("PieceSize"),
				scene.m_128459_("RainVisualScale"));
		rainSize = Math.max(rainSize, scene.m_128459_("PieceSize")
				* scene.m_128459_("RainVisualScale") * 1.5);
		double extra = Math.max(4, scene.m_128459_("StreakLength") + rainSize
				+ scene.m_128459_("WarningWidth") + scene.m_128459_("RainWind"));
		// Chip rise height is v² / 2g with v boosted by 1.2. Speed 0.5 and gravity 0.05 give 0.36
		// / 0.1 = 3.6 blocks. Gravity is floored at 0.01.
		double chipPeak = Math.pow(scene.m_128459_("ChipSpeed") * 1.2, 2)
				/ (2 * Math.max(.01, scene.m_128459_("ChipGravity")));
		double radius = radius() + extra;
		double height = scene.m_128459_("Height") + side() + extra
				+ scene.m_128459_("CloudDepth") * .5
				+ scene.m_128459_("CloudPieceSize") * 1.2 + chipPeak
				+ Math.max(0, scene.m_128459_("Height"));
		AABB box = m_20191_().m_82377_(radius, height, radius);
		Vec3 origin = new Vec3(scene.m_128459_("OriginX"), scene.m_128459_("OriginY"), scene.m_128459_("OriginZ"));
		box = box.m_82367_(new AABB(origin, origin).m_82400_(side() + 2));
		// Trail is how far debris can drift during DebrisTicks at chip speed, plus rain, streak,
		// chip and wind margins.
		double trail = scene.m_128459_("ChipSpeed") * scene.m_128451_("DebrisTicks")
				+ rainSize + scene.m_128459_("StreakLength") + scene.m_128459_("ChipSize")
				+ scene.m_128459_("RainWind") + 1;
		for (String key : List.of("Paths", "CosmeticPaths")) {
			ListTag paths = scene.m_128437_(key, 10);
			for (int i = 0; i < paths.size(); i++) {
				CompoundTag path = paths.m_128728_(i);
				Vec3 from = new Vec3(path.m_128459_("X"), path.m_128459_("Y"), path.m_128459_("Z"));
				Vec3 end = new Vec3(path.m_128459_("EndX"), path.m_128459_("EndY"), path.m_128459_("EndZ"));
				box = box.m_82367_(new AABB(from, end).m_82377_(trail, trail + chipPeak, trail));
			}
		}
		ListTag warning = scene.m_128437_("WarningGround", 10);
		for (int i = 0; i < warning.size(); i++) {
			CompoundTag point = warning.m_128728_(i);
			// Warning points are stored relative to the owner, so they are rebuilt from this
			// entity's x, z and the owner height recorded at sampling.
			Vec3 at = new Vec3(m_20185_() + point.m_128459_("X"), scene.m_128459_("WarningGroundOwnerY") + point.m_128459_("Y"), m_20189_() + point.m_128459_("Z"));
			box = box.m_82367_(new AABB(at, at).m_82400_(scene.m_128459_("WarningWidth") + 1));
		}
		return box;
	}
}
