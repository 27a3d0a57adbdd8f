/*
 * Spawns a stationary, GeckoLib-animated entity that carries an owner UUID and an expiry game time
 * in its persistent data. The static spawn factory creates it, places it, records both values and
 * adds it to the level. Each tick it then zeroes its motion, re-applies the flags the constructor
 * sets, emits two particle bursts on the server and ends itself once the level's game time reaches
 * the stored expiry. getOwnerUuid reads the owner back, and a single controller loops the idle
 * animation.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AwakeningBlueSphereEntity extends Monster implements GeoEntity {

	/**
	 * Persistent-data keys shared by the spawn factory, the tick expiry check and the owner
	 * accessors.
	 */
	private static final String OWNER_UUID_TAG = "AwakeningOwner";
	private static final String EXPIRES_AT_TAG = "AwakeningExpiresAt";

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Network-spawn constructor: the packet contents are ignored and the registered entity type is
	 * used instead.
	 */
	public AwakeningBlueSphereEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.AWAKENING_BLUE_SPHERE.get(), world);
	}

	public AwakeningBlueSphereEntity(EntityType<AwakeningBlueSphereEntity> type, Level world) {
		super(type, world);
		this.f_19794_ = true;
		this.m_20242_(true);
		this.m_21530_();
	}

	public static AwakeningBlueSphereEntity spawn(ServerLevel level, double x, double y, double z, UUID ownerUuid,
			long expiresAt) {
		// Creation can yield null, in which case nothing is positioned or added and the caller
		// receives null.
		AwakeningBlueSphereEntity sphere = JujutsucraftaddonModEntities.AWAKENING_BLUE_SPHERE.get().m_20615_(level);
		if (sphere == null) {
			return null;
		}
		sphere.m_7678_(x, y, z, 0f, 0f);
		sphere.setOwnerUuid(ownerUuid);
		// expiresAt is an absolute game time, not a duration; a value of zero or less disables the
		// expiry check in the tick method.
		sphere.getPersistentData().m_128356_(EXPIRES_AT_TAG, expiresAt);
		level.m_7967_(sphere);
		return sphere;
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// Motion is cleared every tick, so the sphere stays where spawn placed it.
		m_20334_(0.0, 0.0, 0.0);
		// Re-applied every tick so these flags hold even if something else changes them after
		// construction.
		this.f_19794_ = true;
		this.m_20242_(true);

		// Particles are sent only from the server side, 0.3 above the entity's position, four of
		// the first type and two of the second.
		if (m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.3, m_20189_(), 4, 0.25, 0.25, 0.25,
					0.01);
			serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.3, m_20189_(), 2, 0.15, 0.15, 0.15,
					0.03);
		}

		// Failsafe auto-expiry once the stored game time has been reached.
		if (!m_9236_().m_5776_() && getPersistentData().m_128454_(EXPIRES_AT_TAG) > 0L
				&& m_9236_().m_46467_() >= getPersistentData().m_128454_(EXPIRES_AT_TAG)) {
			// Example: spawned at game time 1000 with expiresAt 1200, the sphere ends on the first
			// server tick where game time is 1200 or later.
			m_146870_();
		}
	}

	public UUID getOwnerUuid() {
		// A missing or empty tag is treated as having no owner.
		String raw = getPersistentData().m_128461_(OWNER_UUID_TAG);
		if (raw.isEmpty()) {
			return null;
		}
		// A malformed stored string yields null instead of an exception reaching the caller.
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public void setOwnerUuid(UUID uuid) {
		// uuid must not be null; spawn passes its ownerUuid straight here, so a null owner throws
		// NullPointerException there.
		getPersistentData().m_128359_(OWNER_UUID_TAG, uuid.toString());
	}

	@Override
	protected void m_8099_() {
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public boolean m_6469_(@Nonnull DamageSource source, float amount) {
		return false;
	}

	@Override
	public EntityDimensions m_6972_(@Nonnull Pose pose) {
		// The parent dimensions are scaled by 0.8 for every pose.
		return super.m_6972_(pose).m_20388_(0.8f);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// Forge's spawn packet lets the client build the entity through the PlayMessages
		// constructor above.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base Mob attributes and overrides three of them.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22276_, 200);
		builder = builder.m_22268_(Attributes.f_22279_, 0);
		builder = builder.m_22268_(Attributes.f_22280_, 0);
		return builder;
	}

	private PlayState idle(AnimationState<AwakeningBlueSphereEntity> event) {
		event.getController().setAnimation(RawAnimation.begin().thenLoop("idle"));
		return PlayState.CONTINUE;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// One controller named "idle" with a 2-tick transition, always driven by the idle handler.
		data.add(new AnimationController<>(this, "idle", 2, this::idle));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
