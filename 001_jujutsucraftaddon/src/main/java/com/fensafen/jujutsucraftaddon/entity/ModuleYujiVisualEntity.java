/*
 * Spawns short-lived visual entities tied to an owning living entity, each carrying its look
 * (style, pose, scale, length, lifetime, start tick and two integer slots) in synced entity data.
 * Spawning goes through a per-owner budget: a SpawnBudget batch or a Lease yields a Claim, which
 * spawnWithoutCount attaches to the entity and which is closed when the entity is removed or when
 * spawning throws. Each tick the entity moves by its velocity (except the blood-body style), the
 * client records a blood trail and a culling box, and the server discards the entity once its
 * claim is released, its owner is gone or its age reaches its lifetime. A weak set of server-side
 * instances lets a player's death, logout or dimension change discard every visual that player
 * owns.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiPiercingOrbMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiVisualEntity extends Entity {
	/**
	 * Style ids; setStyle clamps to 0..11, so an out-of-range id becomes STYLE_RED_SLASH or
	 * STYLE_SWARM_SOURCE.
	 */
	public static final int STYLE_RED_SLASH = 0, STYLE_WHITE_SLASH = 1, STYLE_BLOOD_BODY = 2,
			STYLE_RADIAL_SHELL = 3, STYLE_CUT_PATH = 4, STYLE_CONVERGENCE = 5, STYLE_PIERCING_ARMS = 6,
			STYLE_CLEAVE_NET = 7, STYLE_DISMANTLE_CUT = 8, STYLE_CUT_GRID = 9, STYLE_CASTER_LOCK = 10,
			STYLE_SWARM_SOURCE = 11;

	/**
	 * Synced slots shared by all styles; several styles store unrelated values in them, such as
	 * the piercing style keeping an entity id in ARC_COUNT, its charge in GRID_LINES and ball
	 * ticks plus orb charge in VISUAL_YAW.
	 */
	private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> VISUAL_YAW = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> VISUAL_PITCH = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> VISUAL_ROLL = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> VISUAL_SCALE = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> VISUAL_LENGTH = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * World game time at spawn; getVisualAge derives age from it, so client and server need no
	 * per-tick counter.
	 */
	private static final EntityDataAccessor<Long> STARTED_AT = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Integer> ARC_COUNT = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> GRID_LINES = SynchedEntityData.m_135353_(ModuleYujiVisualEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Used by the server tick to look the owner up and by discardOwnedVisuals to match a player's
	 * visuals.
	 */
	@Nullable private UUID ownerId;
	/**
	 * Budget slot held for this entity; closed on removal, and if it is released elsewhere the
	 * next server tick discards the entity.
	 */
	private ModuleYujiEntityBudget.Claim entityClaim;
	/**
	 * Running path length over the client-side blood samples; lastBloodPoint is the previous
	 * sample it is measured from.
	 */
	private double bloodDistance;
	private Vec3 lastBloodPoint;
	/**
	 * age is in ticks since STARTED_AT and distance is the cumulative trail length at that point.
	 */
	public record BloodSample(Vec3 point, float age, double distance) {}
	/**
	 * Oldest sample first, capped at 32 entries by the client tick, which matches the size of
	 * renderTrail.
	 */
	private final ArrayDeque<BloodSample> bloodTrail = new ArrayDeque<>();
	/**
	 * Copy of bloodTrail refreshed each client tick; only the first renderTrailSize entries are
	 * current.
	 */
	private final BloodSample[] renderTrail = new BloodSample[32];
	private int renderTrailSize;

	public int renderTrailSize() {return renderTrailSize;}
	/**
	 * index must be below renderTrailSize; later slots may hold older samples or null.
	 */
	public BloodSample renderTrailSample(int index) {return renderTrail[index];}

	/**
	 * Keeps only samples at or after the piercingTailCutoff for the current age, then appends the
	 * entity's own position as the front sample, so the trail always ends at the entity.
	 */
	public List<BloodSample> getBloodTrail(float partialTick) {
		ArrayList<BloodSample> result = new ArrayList<>();
		double cutoff = ModuleYujiVisualMath.piercingTailCutoff(getVisualAge(partialTick));
		BloodSample previous = null;
		for (BloodSample sample : this.bloodTrail) {
			if (sample.age() >= cutoff) {
				// When the cutoff falls between two samples, a sample exactly at the cutoff is
				// inserted; e.g. previous age 3, next age 5, cutoff 4 gives fraction 0.5, so point
				// and distance sit halfway. The age comparison keeps the divisor above zero.
				if (previous != null && previous.age() < cutoff && sample.age() > previous.age()) {
					result.add(new BloodSample(
							previous.point().m_165921_(sample.point(),
									(cutoff - previous.age()) / (sample.age() - previous.age())), (float) cutoff, Mth.m_14139_(
									(cutoff - previous.age()) / (sample.age() - previous.age()), previous.distance(),
									sample.distance())));
				}
				result.add(sample);
			}
			previous = sample;
		}
		// The front point is built per axis from partialTick, and its distance extends
		// bloodDistance by the gap from lastBloodPoint.
		Vec3 front = new Vec3(Mth.m_14139_(partialTick, this.f_19854_, this.m_20185_()),
				Mth.m_14139_(partialTick, this.f_19855_, this.m_20186_()), Mth.m_14139_(partialTick, this.f_19856_, this.m_20189_()));
		result.add(new BloodSample(front, getVisualAge(partialTick),
				this.bloodDistance + (this.lastBloodPoint == null ? 0.0 : this.lastBloodPoint.m_82554_(front))));
		return result;
	}

	public ModuleYujiVisualEntity(EntityType<? extends ModuleYujiVisualEntity> type, Level level) {
		super((EntityType<?>) type, level);
		this.f_19794_ = true;
		m_20242_(true);
	}

	/**
	 * Single-spawn shortcut; null when the batch cannot begin or the budget refuses.
	 */
	@Nullable
	public static ModuleYujiVisualEntity spawn(ServerLevel level, LivingEntity owner, Vec3 position, Vec3 normal, float roll,
			float scale, float length, int style, int lifetime, Vec3 velocity) {
		SpawnBudget budget = beginSpawnBatch(level, owner);
		return budget == null ? null : budget.spawn(position, normal, roll, scale, length, style, lifetime, velocity);
	}

	/**
	 * Null when level or owner is null, the owner fails m_6084_, or the owner is not in this
	 * level.
	 */
	@Nullable
	public static SpawnBudget beginSpawnBatch(ServerLevel level, LivingEntity owner) {
		return level == null || owner == null || !owner.m_6084_() || owner.m_9236_() != level ? null
				: new SpawnBudget(level, owner);
	}

	/**
	 * Holds level and owner for repeated spawns; capacity is checked afresh on each spawn and
	 * nothing is reserved ahead, so hasCapacity can be true now and false at the next spawn.
	 */
	public static final class SpawnBudget {
		private final ServerLevel level;
		private final LivingEntity owner;
		private SpawnBudget(ServerLevel level, LivingEntity owner) {this.level = level; this.owner = owner;}
		public boolean hasCapacity() {return ModuleYujiEntityBudget.available(this.owner.m_20148_()) > 0;}
		@Nullable
		public ModuleYujiVisualEntity spawn(Vec3 position, Vec3 normal, float roll, float scale, float length,
				int style, int lifetime, Vec3 velocity) {
			// Owner state is re-checked on every call because a batch can outlive the checks made
			// in beginSpawnBatch.
			if (!hasCapacity() || position == null || normal == null || velocity == null
					|| !this.owner.m_6084_() || this.owner.m_9236_() != this.level) return null;
			// Claim can still be null after hasCapacity returned true.
			ModuleYujiEntityBudget.Claim claim = ModuleYujiEntityBudget.claim(this.owner.m_20148_());
			if (claim == null) return null;
			try {
				return spawnWithoutCount(this.level, this.owner, position, normal, roll, scale, length, style,
						lifetime, velocity, claim);
			} catch (RuntimeException | Error error) {
				claim.close();
				throw error;
			}
		}
	}

	/**
	 * Spawns against a lease taken earlier; the lease must belong to the owner's UUID, and a
	 * failed spawn closes the claim it drew.
	 */
	@Nullable
	public static ModuleYujiVisualEntity spawnReserved(ServerLevel level, LivingEntity owner, Vec3 position,
			Vec3 normal, float roll, float scale, float length, int style, int lifetime, Vec3 velocity,
			ModuleYujiEntityBudget.Lease lease) {
		if (lease == null || owner == null || !lease.belongsTo(owner.m_20148_())
				|| !owner.m_6084_() || owner.m_9236_() != level) return null;
		ModuleYujiEntityBudget.Claim claim = lease.claim();
		if (claim == null) return null;
		try {
			return spawnWithoutCount(level, owner, position, normal, roll, scale, length, style, lifetime,
					velocity, claim);
		} catch (RuntimeException | Error error) {
			claim.close();
			throw error;
		}
	}

	/**
	 * Takes a claim the caller already obtained, so it does no budget counting itself.
	 */
	@Nullable
	private static ModuleYujiVisualEntity spawnWithoutCount(ServerLevel level, LivingEntity owner, Vec3 position,
			Vec3 normal, float roll, float scale, float length, int style, int lifetime, Vec3 velocity,
			ModuleYujiEntityBudget.Claim claim) {
		ModuleYujiVisualEntity visual = new ModuleYujiVisualEntity(JujutsucraftaddonModEntities.MODULE_YUJI_VISUAL.get(), level);
		visual.ownerId = owner.m_20148_();
		visual.entityClaim = claim;
		visual.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
		// Style is set first because setVisualScale and setLifetime pick their clamp ranges from
		// the current style.
		visual.setStyle(style);
		visual.setVisualPose(normal, roll);
		visual.setVisualScale(scale);
		visual.setVisualLength(length);
		visual.setLifetime(lifetime);
		// The piercing charge is what remains of lifetime after flight and 8 ticks; e.g. lifetime
		// 40 and length 12 give charge 20 and flight 12. configurePiercing then overwrites the
		// length, scale, roll and lifetime just set.
		if (style == STYLE_PIERCING_ARMS)
			visual.configurePiercing(owner.m_19879_(), lifetime - (int) length - 8, (int) length, scale, roll);
		// Blood-body and caster-lock styles keep the owner's entity id in ARC_COUNT;
		// getPiercingScene finds the owner through it.
		if (style == STYLE_BLOOD_BODY) visual.f_19804_.m_135381_(ARC_COUNT, owner.m_19879_());
		if (style == STYLE_CASTER_LOCK) visual.f_19804_.m_135381_(ARC_COUNT, owner.m_19879_());
		if (style == STYLE_CASTER_LOCK) visual.f_19804_.m_135381_(VISUAL_PITCH, 1.0F);
		visual.f_19804_.m_135381_(STARTED_AT, level.m_46467_());
		visual.m_20256_(velocity);
		// Flag follows whether velocity exceeds the same 1e-8 threshold the tick uses before
		// moving.
		visual.f_19812_ = velocity.m_82556_() > 1.0E-8;
		try {
			// The entity is returned only when adding succeeds and it is not already removed;
			// otherwise it is discarded and null returned, and on a throw it is discarded before
			// rethrowing.
			if (level.m_7967_(visual) && !visual.m_213877_()) return visual;
			visual.m_146870_();
			return null;
		}
		catch (RuntimeException | Error error) {
			visual.m_146870_();
			throw error;
		}
	}

	/**
	 * Both removal hooks close the claim, so one entity may close it more than once.
	 */
	@Override
	public void m_142687_(RemovalReason reason) {
		super.m_142687_(reason);
		if (this.entityClaim != null) this.entityClaim.close();
	}

	@Override
	public void onRemovedFromWorld() {
		super.onRemovedFromWorld();
		if (this.entityClaim != null) this.entityClaim.close();
	}

	public long getStartedAt() {return this.f_19804_.m_135370_(STARTED_AT);}

	/**
	 * These defaults stay until spawnWithoutCount overwrites them; ARC_COUNT 16 and GRID_LINES 5
	 * lie inside the ranges setArcCount and setGridLines clamp to.
	 */
	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(STYLE, 0);
		this.f_19804_.m_135372_(VISUAL_YAW, 0.0F);
		this.f_19804_.m_135372_(VISUAL_PITCH, 0.0F);
		this.f_19804_.m_135372_(VISUAL_ROLL, 0.0F);
		this.f_19804_.m_135372_(VISUAL_SCALE, 1.0F);
		this.f_19804_.m_135372_(VISUAL_LENGTH, 1.0F);
		this.f_19804_.m_135372_(LIFETIME, 6);
		this.f_19804_.m_135372_(STARTED_AT, 0L);
		this.f_19804_.m_135372_(ARC_COUNT, 16);
		this.f_19804_.m_135372_(GRID_LINES, 5);
	}

	/**
	 * GRID_LINES holds the negated charge, so isPiercingHeld stays true until updatePiercingCharge
	 * writes a non-negative value. Lifetime comes from piercingLockDuration and so is not capped
	 * by setLifetime's 80. VISUAL_PITCH is 1 when the self-lock setting is at least 0.5, which
	 * holds for its default of 1.0.
	 */
	private void configurePiercing(int playerId, int charge, int flight, float density, float intensity) {
		setPiercingBallTicks(GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.clap_ticks", 6));
		this.f_19804_.m_135381_(VISUAL_PITCH,
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.self_lock_enabled", 1.0) >= 0.5 ? 1.0F : 0.0F);
		this.f_19804_.m_135381_(ARC_COUNT, playerId);
		this.f_19804_.m_135381_(GRID_LINES, -charge);
		this.f_19804_.m_135381_(VISUAL_LENGTH, (float) flight);
		this.f_19804_.m_135381_(VISUAL_SCALE, density);
		this.f_19804_.m_135381_(VISUAL_ROLL, intensity);
		this.f_19804_.m_135381_(LIFETIME, ModuleYujiVisualMath.piercingLockDuration(charge, flight));
	}

	/**
	 * abs is taken because the stored charge may still be the negated held value; the flight is
	 * read back from VISUAL_LENGTH.
	 */
	public void updatePiercingCharge(int charge, float density, float intensity) {
		if (getStyle() != STYLE_PIERCING_ARMS) return;
		this.f_19804_.m_135381_(GRID_LINES, charge);
		this.f_19804_.m_135381_(VISUAL_SCALE, density);
		this.f_19804_.m_135381_(VISUAL_ROLL, intensity);
		this.f_19804_.m_135381_(LIFETIME, ModuleYujiVisualMath.piercingLockDuration(Math.abs(charge), (int) getVisualLength()));
	}

	public void setPiercingBallTicks(int ticks) {
		if (getStyle() == STYLE_PIERCING_ARMS) this.f_19804_.m_135381_(VISUAL_YAW, (float) Mth.m_14045_(ticks, 0, 15));
	}

	/**
	 * Rounding VISUAL_YAW recovers the ball ticks because the orb fraction never exceeds 0.25;
	 * e.g. yaw 6.2 rounds to 6 ticks, and getPiercingOrbCharge gives (6.2 - 6) * 4 = 0.8.
	 */
	public int getPiercingBallTicks() {return getStyle() == STYLE_PIERCING_ARMS ? Mth.m_14045_(Math.round(getVisualYaw()), 0, 15) : 0;}

	// The orb charge is packed into VISUAL_YAW as a fraction (up to 0.25) above the ball ticks.
	public void setPiercingOrbCharge(double q) {
		// Ball ticks are read before writing so the integer part survives the repack.
		if (getStyle() == STYLE_PIERCING_ARMS)
			this.f_19804_.m_135381_(VISUAL_YAW, getPiercingBallTicks() + (float) Mth.m_14008_(q, 0.0, 1.0) * 0.25F);
	}

	public double getPiercingOrbCharge() {
		return Mth.m_14036_((getVisualYaw() - getPiercingBallTicks()) * 4.0F, 0.0F, 1.0F);
	}

	/**
	 * Client-side visual age at which the orb charge first reached 0.999; -1 until then, and the
	 * tick sets it once.
	 */
	private double piercingFullAt = -1.0;
	private AABB visualCulling;

	public boolean isPiercingHeld() {return getStyle() == STYLE_PIERCING_ARMS && getGridLines() < 0;}
	public double getPiercingFullPulse(float partial) {
		// Before full charge fullPulse receives -1 instead of an elapsed time.
		return ModuleYujiPiercingOrbMath.fullPulse(piercingFullAt < 0 ? -1.0 : getVisualAge(partial) - piercingFullAt);
	}
	public double getPiercingClipTick(float partial) {
		// GRID_LINES is passed as stored, so it is negative while the charge is held.
		return ModuleYujiPiercingOrbMath.clipTick(
				getVisualAge(partial), getGridLines(), (int) getVisualLength(), getPiercingBallTicks());
	}

	public int getStyle() {return this.f_19804_.m_135370_(STYLE);}
	public float getVisualYaw() {return this.f_19804_.m_135370_(VISUAL_YAW);}
	public float getVisualPitch() {return this.f_19804_.m_135370_(VISUAL_PITCH);}
	public float getVisualRoll() {return this.f_19804_.m_135370_(VISUAL_ROLL);}
	public float getVisualScale() {return this.f_19804_.m_135370_(VISUAL_SCALE);}
	public float getVisualLength() {return this.f_19804_.m_135370_(VISUAL_LENGTH);}
	public int getLifetime() {return this.f_19804_.m_135370_(LIFETIME);}

	/**
	 * Age is game time minus STARTED_AT plus partialTick, floored at 0 so a client whose clock
	 * lags shows age 0.
	 */
	public float getVisualAge(float partialTick) {
		return Math.max(0.0F, this.m_9236_().m_46467_() - this.f_19804_.m_135370_(STARTED_AT) + partialTick);
	}

	@Nullable
	public ModuleYujiVisualEntity getPiercingScene() {
		if (getStyle() != STYLE_BLOOD_BODY) return null;
		Entity owner = this.m_9236_().m_6815_(getArcCount());
		if (owner == null) return null;
		long release = this.f_19804_.m_135370_(STARTED_AT);
		for (ModuleYujiVisualEntity scene : this.m_9236_().m_6443_(ModuleYujiVisualEntity.class,
				owner.m_20191_().m_82400_(2.0), candidate -> candidate.getStyle() == STYLE_PIERCING_ARMS
						&& !candidate.m_213877_() && candidate.getArcCount() == getArcCount()))
			if (scene.f_19804_.m_135370_(STARTED_AT) + scene.getGridLines() == release) return scene;
		return null;
	}

	public int getArcCount() {return this.f_19804_.m_135370_(ARC_COUNT);}
	/**
	 * These clamps apply only through the setters; configurePiercing, configureSwarmSource and
	 * spawnWithoutCount write ARC_COUNT and GRID_LINES directly, unclamped.
	 */
	public void setArcCount(int count) {this.f_19804_.m_135381_(ARC_COUNT, Mth.m_14045_(count, 12, 20));}
	public int getGridLines() {return this.f_19804_.m_135370_(GRID_LINES);}
	public void setGridLines(int count) {this.f_19804_.m_135381_(GRID_LINES, Mth.m_14045_(count, 3, 9));}

	/**
	 * Yaw is atan2(x, z) and pitch is minus asin(y), in degrees; a near-zero normal falls back to
	 * +Z. E.g. (1, 0, 0) gives yaw 90, pitch 0, and (0, 1, 0) gives pitch -90.
	 */
	public void setVisualPose(Vec3 normal, float roll) {
		Vec3 direction = normal.m_82556_() > 1.0E-8 ? normal.m_82541_() : new Vec3(0.0, 0.0, 1.0);
		this.f_19804_.m_135381_(VISUAL_YAW, (float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_)));
		this.f_19804_.m_135381_(VISUAL_PITCH, (float) -Math.toDegrees(Math.asin(Mth.m_14008_(direction.f_82480_, -1.0, 1.0))));
		this.f_19804_.m_135381_(VISUAL_ROLL, roll);
	}

	public void setVisualScale(float scale) {
		// Upper bound 64 for radial shells, 20 for cut grids, 16 otherwise; lower bound 0.04 for
		// convergence, 0.05 otherwise.
		float maximum = getStyle() == STYLE_RADIAL_SHELL ? 64.0F : getStyle() == STYLE_CUT_GRID ? 20.0F : 16.0F;
		this.f_19804_.m_135381_(VISUAL_SCALE, Mth.m_14036_(scale, getStyle() == STYLE_CONVERGENCE ? 0.04F : 0.05F, maximum));
	}

	public void updateJjcDismantleScene(int releaseAt, int lifetime) {
		// Acts only on a caster-lock visual whose roll is exactly 33; VISUAL_LENGTH then holds a
		// release tick, not a length.
		if (getStyle() != STYLE_CASTER_LOCK || getVisualRoll() != 33.0F) return;
		this.f_19804_.m_135381_(VISUAL_LENGTH, (float) releaseAt);
		this.f_19804_.m_135381_(LIFETIME, lifetime);
	}

	public void setVisualLength(float length) {this.f_19804_.m_135381_(VISUAL_LENGTH, Mth.m_14036_(length, 0.05F, 64.0F));}

	/**
	 * Can only shorten the lifetime and always stops movement; e.g. age 10.7 and 5 remaining
	 * request 15, which is kept only if the lifetime is above 15.
	 */
	public void finishSoon(int remainingTicks) {
		if (getStyle() == STYLE_BLOOD_BODY) this.f_19804_.m_135381_(GRID_LINES, 2);
		if (getStyle() == STYLE_SWARM_SOURCE) this.f_19804_.m_135381_(VISUAL_LENGTH, (float) remainingTicks);
		int requestedLifetime = (int) getVisualAge(0.0F) + Math.max(1, remainingTicks);
		if (requestedLifetime < getLifetime()) this.f_19804_.m_135381_(LIFETIME, requestedLifetime);
		m_20256_(Vec3.f_82478_);
	}

	private void setStyle(int style) {this.f_19804_.m_135381_(STYLE, Mth.m_14045_(style, 0, 11));}
	/**
	 * Caps: 8000 for swarm sources, 122 for convergence, 82 for blood bodies, 80 otherwise; at
	 * least 1.
	 */
	private void setLifetime(int lifetime) {
		this.f_19804_.m_135381_(LIFETIME, Mth.m_14045_(lifetime,
				1,
				getStyle() == STYLE_SWARM_SOURCE
						? 8000
						: getStyle() == STYLE_CONVERGENCE
								? 122
								: getStyle() == STYLE_BLOOD_BODY ? 82 : 80));
	}
	/**
	 * Swarm slots: ARC_COUNT seed, GRID_LINES forming ticks, VISUAL_YAW rate, VISUAL_PITCH
	 * maximum, and VISUAL_LENGTH starts at 0 until finishSoon writes remaining ticks.
	 */
	public void configureSwarmSource(int seed, int formingTicks, int rate, int maximum) {
		this.f_19804_.m_135381_(ARC_COUNT, seed);
		this.f_19804_.m_135381_(GRID_LINES, formingTicks);
		this.f_19804_.m_135381_(VISUAL_LENGTH, 0.0F);
		this.f_19804_.m_135381_(VISUAL_YAW, (float) rate);
		this.f_19804_.m_135381_(VISUAL_PITCH, (float) maximum);
	}
	/**
	 * Overwrites the rate slot set by configureSwarmSource with the produced count.
	 */
	public void updateSwarmProduction(int produced) {this.f_19804_.m_135381_(VISUAL_YAW, (float) produced);}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().m_5776_() && getStyle() == STYLE_PIERCING_ARMS
				&& getPiercingOrbCharge() >= 0.999 && this.piercingFullAt < 0)
			this.piercingFullAt = getVisualAge(0.0F);
		// Returning right after discarding skips movement and the owner checks for this tick.
		if (!this.m_9236_().m_5776_() && this.entityClaim != null && this.entityClaim.isReleased()) {
			this.m_146870_();
			return;
		}
		// Client-only trail: the sample uses the same coordinate fields as the front point in
		// getBloodTrail and is stamped one tick behind the current age.
		if (this.m_9236_().m_5776_() && getStyle() == STYLE_BLOOD_BODY) {
			Vec3 sample = new Vec3(this.f_19854_, this.f_19855_, this.f_19856_);
			if (this.lastBloodPoint != null) this.bloodDistance += this.lastBloodPoint.m_82554_(sample);
			this.lastBloodPoint = sample;
			this.bloodTrail.addLast(new BloodSample(sample, getVisualAge(0.0F) - 1.0F, this.bloodDistance));
			while (this.bloodTrail.size() > 32) this.bloodTrail.removeFirst();
			this.renderTrailSize = 0;
			for (BloodSample point : this.bloodTrail) this.renderTrail[this.renderTrailSize++] = point;
		}
		// Non-blood styles move by their velocity each tick on both sides; blood bodies are not
		// moved here.
		if (getStyle() != STYLE_BLOOD_BODY) {
			Vec3 velocity = this.m_20184_();
			if (velocity.m_82556_() > 1.0E-8)
				this.m_6034_(this.m_20185_() + velocity.f_82479_, this.m_20186_() + velocity.f_82480_,
						this.m_20189_() + velocity.f_82481_);
		}
		if (this.m_9236_().m_5776_()) this.visualCulling = calculateVisualCulling();
		// Server discards the visual once the owner is missing, fails m_6084_, is removed, is in
		// another level, or the age reaches the lifetime.
		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			Entity owner = this.ownerId == null ? null : serverLevel.m_8791_(this.ownerId);
			if (owner == null || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != serverLevel
					|| getVisualAge(0.0F) >= getLifetime()) this.m_146870_();
		}
	}

	/**
	 * The threshold 16384 is 128 × 128.
	 */
	@Override public boolean m_6783_(double distance) {return distance < 16384.0;}
	/**
	 * Falls back to the entity's own box until the first client tick has computed visualCulling.
	 */
	@Override public AABB m_6921_() {return this.visualCulling == null ? this.m_20191_() : this.visualCulling;}
	/**
	 * Box grown by the larger of scale and length, at least 4 for piercing arms, and widened to
	 * cover every blood sample with a 0.04 margin.
	 */
	private AABB calculateVisualCulling() {
		AABB bounds = this.m_20191_().m_82400_(Math.max(getVisualScale(), getVisualLength()));
		if (getStyle() == STYLE_PIERCING_ARMS)
			bounds = bounds.m_82367_(this.m_20191_().m_82400_(4.0));
		for (BloodSample sample : this.bloodTrail)
			bounds = bounds.m_82367_(new AABB(sample.point(), sample.point()).m_82400_(0.04));
		return bounds;
	}
	@Override public boolean m_6087_() {return false;}
	@Override public boolean m_6097_() {return false;}
	@Override public boolean m_6469_(DamageSource source, float amount) {return false;}
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
	@Override public Packet<ClientGamePacketListener> m_5654_() {return NetworkHooks.getEntitySpawningPacket(this);}

	/**
	 * Weak set: entries vanish once an entity is garbage-collected, and only server-side joins are
	 * added.
	 */
	private static final Set<ModuleYujiVisualEntity> LIVE = Collections.newSetFromMap(new WeakHashMap<>());
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onVisualJoin(EntityJoinLevelEvent event) {
		if (!event.getLevel().m_5776_() && event.getEntity() instanceof ModuleYujiVisualEntity visual)
			LIVE.add(visual);
	}
	/**
	 * Iterates a copy of LIVE and discards a visual only if it is still the entity registered
	 * under its UUID in a level of this server, so stale entries are skipped.
	 */
	private static void discardOwnedVisuals(MinecraftServer server, UUID ownerId) {
		if (server == null || ownerId == null) return;
		for (ModuleYujiVisualEntity visual : new ArrayList<>(LIVE)) {
			if (ownerId.equals(visual.ownerId) && visual.m_9236_() instanceof ServerLevel level
					&& level.m_7654_() == server && server.m_129880_(level.m_46472_()) == level
					&& level.m_8791_(visual.m_20148_()) == visual) visual.m_146870_();
		}
	}
	/**
	 * Only ServerPlayer deaths are handled; visuals of other owners end through the per-tick owner
	 * check.
	 */
	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			discardOwnedVisuals(player.m_20194_(), player.m_20148_());
	}
	/**
	 * Logout discards the player's visuals at once instead of waiting for the tick's owner lookup.
	 */
	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			discardOwnedVisuals(player.m_20194_(), player.m_20148_());
	}
	/**
	 * Visuals left in the old dimension would fail the same-level check on their next tick; this
	 * discards them immediately.
	 */
	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			discardOwnedVisuals(player.m_20194_(), player.m_20148_());
	}
}
