/*
 * Spawns a short-lived, motionless GeckoLib monster that drags nearby living entities toward
 * itself. On the server, each tick pulls every living entity in a box around it toward the centre,
 * except its owner. It also circles the centre with particles every other tick and discards itself
 * once its lifetime has passed. setOwner stores the owner and a yaw that faces them in synced
 * data. Every tick, on both sides, that yaw is written back into all rotation fields, so the model
 * keeps facing one way.
 */
package com.fensafen.jujutsucraftaddon.entity;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpaceRissEntity extends Monster implements GeoEntity {

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Set on the first controller call, so the spawn clip is started only once and the chained
	 * idle loop then keeps playing.
	 */
	private boolean animStarted = false;
	/**
	 * Synced so the client can reapply the same yaw; it is used only while DATA_YAW_LOCKED is
	 * true.
	 */
	private static final EntityDataAccessor<Float> DATA_LOCKED_YAW =
			SynchedEntityData.m_135353_(SpaceRissEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Boolean> DATA_YAW_LOCKED =
			SynchedEntityData.m_135353_(SpaceRissEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * The check in the tick uses a strict greater-than, so the entity is removed on tick 61.
	 */
	private static final int LIFETIME_TICKS = 60;
	private static final double PULL_RADIUS = 12.0D;
	private static final double PULL_STRENGTH = 0.18D;

	private static final RawAnimation SPAWN_THEN_IDLE = RawAnimation.begin()
			.thenPlay("animation.space_riss.spawn")
			.thenLoop("animation.space_riss.idle");

	public SpaceRissEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		// visual-only: weightless, invulnerable, silent and without AI
		this.m_20242_(true);
		this.m_20331_(true);
		this.m_20225_(true);
		this.m_21557_(true);
	}

	/**
	 * Overrides four base monster attributes with one health point and zero for the other three.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.m_33035_()
				.m_22268_(Attributes.f_22276_, 1.0D)
				.m_22268_(Attributes.f_22279_, 0.0D)
				.m_22268_(Attributes.f_22281_, 0.0D)
				.m_22268_(Attributes.f_22277_, 0.0D);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The yaw stays unlocked until setOwner finds a horizontal offset to the owner.
		this.f_19804_.m_135372_(DATA_LOCKED_YAW, 0.0F);
		this.f_19804_.m_135372_(DATA_YAW_LOCKED, false);
	}

	/**
	 * Returns true if this entity should be rendered at the given camera distance (squared).
	 * We allow rendering out to 160 blocks so animations never pop in abruptly.
	 */
	@Override
	public boolean m_6783_(double distSqr) {
		return distSqr < 160.0D * 160.0D; // 25 600
	}

	@Override
	public AABB m_6921_() {
		// Massively inflate the culling AABB so the entity never
		// gets frustum-culled while its animation is playing near the player.
		return this.m_20191_().m_82400_(48.0D);
	}

	public void setOwner(LivingEntity owner) {
		if (owner != null) {
			// Stored as a string in persistent data and read back in the tick to keep the owner
			// out of the pull. Without an owner, the filter excludes no one.
			this.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
			double dx = owner.m_20185_() - this.m_20185_();
			double dz = owner.m_20189_() - this.m_20189_();
			// An owner in the same column gives no direction, so the yaw stays unlocked.
			if (Math.abs(dx) > 1.0E-4 || Math.abs(dz) > 1.0E-4) {
				// atan2 gives the angle from +X. Subtracting 90 turns it into a yaw that faces the
				// owner. For example, an owner due +Z (dx 0, dz 1) gives 90 - 90 = 0.
				float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
				this.f_19804_.m_135381_(DATA_LOCKED_YAW, yaw);
				this.f_19804_.m_135381_(DATA_YAW_LOCKED, true);
				this.applyLockedYaw(yaw);
			}
		}
	}

	/**
	 * Current and previous values for the body and head are all set, so interpolation between
	 * frames cannot swing the model.
	 */
	private void applyLockedYaw(float yaw) {
		this.m_146922_(yaw);
		this.f_19859_ = yaw;
		this.f_20883_ = yaw;
		this.f_20884_ = yaw;
		this.f_20885_ = yaw;
		this.f_20886_ = yaw;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Runs before the client early return, so the rendered rotation is held on the client as
		// well.
		if (Boolean.TRUE.equals(this.f_19804_.m_135370_(DATA_YAW_LOCKED))) {
			this.applyLockedYaw(this.f_19804_.m_135370_(DATA_LOCKED_YAW));
		}
		if (this.m_9236_().m_5776_()) return;
		if (this.f_19797_ > LIFETIME_TICKS) {
			this.m_146870_();
			return;
		}

		String ownerUuid = this.getPersistentData().m_128461_("OWNER_UUID");
		Vec3 center = this.m_20182_();
		AABB pullBox = new AABB(center, center).m_82400_(PULL_RADIUS);
		// The box is a cube, so its corners reach about 20.8 blocks from the centre, beyond
		// PULL_RADIUS.
		List<LivingEntity> victims = this.m_9236_().m_6443_(LivingEntity.class, pullBox,
				e -> e != this && e.m_6084_() && (ownerUuid == null || ownerUuid.isEmpty() || !e.m_20149_().equals(ownerUuid)));

		for (LivingEntity victim : victims) {
			Vec3 toward = center.m_82546_(victim.m_20182_());
			double dist = toward.m_82553_();
			// Entities within 0.6 of the centre get no pull, which also keeps the normalize call
			// away from a near-zero vector.
			if (dist < 0.6D) continue;
			// Strength grows closer in. At 12 blocks it is 0.18, at 6 blocks 0.18 × 1.5 = 0.27,
			// and near 0.6 about 0.351. Past 12 the bracket shrinks, so at a box corner of about
			// 20.8 it is roughly 0.05.
			Vec3 pull = toward.m_82541_().m_82490_(PULL_STRENGTH * (1.0D + (PULL_RADIUS - dist) / PULL_RADIUS));
			// The pull is added to the existing velocity, so it builds up over ticks, and its
			// vertical part is halved. Fall distance is reset each tick, so the dragging never
			// builds up a fall.
			victim.m_20256_(victim.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_ * 0.5D, pull.f_82481_));
			victim.f_19864_ = true;
			victim.f_19789_ = 0.0F;
		}

		if (this.m_9236_() instanceof ServerLevel sl) {
			if (this.f_19797_ % 2 == 0) {
				// Four particles sit 90 degrees apart on a radius-4 ring one block up. The ring
				// turns 0.4 rad per tick, so it advances 0.8 rad between emissions.
				double ang = (this.f_19797_ * 0.4D) % (Math.PI * 2.0D);
				for (int i = 0; i < 4; i++) {
					double a = ang + (Math.PI * 2.0D * i / 4.0D);
					double r = 4.0D;
					sl.m_8767_(ParticleTypes.f_123789_, center.f_82479_ + Math.cos(a) * r, center.f_82480_ + 1.0D, center.f_82481_ + Math.sin(a) * r, 1, 0.0D, 0.0D, 0.0D, 0.02D);
				}
			}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A transition of 0 starts the spawn clip at once, and the handler only sets it on its
		// first call.
		data.add(new AnimationController<>(this, "main", 0, state -> {
			if (!this.animStarted) {
				this.animStarted = true;
				state.getController().setAnimation(SPAWN_THEN_IDLE);
			}
			return PlayState.CONTINUE;
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public boolean m_5829_() {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}
}
