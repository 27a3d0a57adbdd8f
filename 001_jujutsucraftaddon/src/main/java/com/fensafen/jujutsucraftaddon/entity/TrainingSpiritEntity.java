/*
 * Defines a GeckoLib-animated melee mob that keeps four strings in synchronised entity data
 * (technique, owner id, a one-shot animation request and a texture key), plus a despawn countdown
 * held only in a plain field. The strings and the countdown are written to and read back from its
 * saved tag. Each tick it turns a changed animation request into animationprocedure, which the
 * procedure controller plays once while the movement controller stops. The same tick counts the
 * timer down and removes the entity at zero. Goals, sounds and distance handling match the sibling
 * mobs.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Training spirit (TrainingSystem, /jjkurspawnspirit, meditation). It carries its owner's technique as CT_TYPE and in its persistent data, wears the owner's skin (TrainingSpiritRenderer) and is removed when its despawn timer runs out.
 */
public class TrainingSpiritEntity extends Monster implements GeoEntity {
	/**
	 * All four accessors are registered against this class with the string serializer and get
	 * their defaults in m_8097_; reading one before that runs would find no entry.
	 */
	public static final EntityDataAccessor<String> CT_TYPE = SynchedEntityData.m_135353_(TrainingSpiritEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.m_135353_(TrainingSpiritEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Not in synchronised data, so only the side that sets or loads it sees the value; -1 means no
	 * countdown.
	 */
	private int despawnTimer = -1;
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TrainingSpiritEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TrainingSpiritEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * "empty" is the sentinel both predicates test for; any other value is an animation name for
	 * the procedure controller.
	 */
	public String animationprocedure = "empty";
	/**
	 * Starts equal to ANIMATION's default, "undefined", so the first tick sees no change and
	 * requests nothing.
	 */
	private String lastSyncedAnimation = "undefined";

	public TrainingSpiritEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.TRAINING_SPIRIT.get(), world);
	}

	public TrainingSpiritEntity(EntityType<TrainingSpiritEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// CT_TYPE defaults to "0" and OWNER_UUID to "", which getOwnerUUID returns until an owner
		// is set or loaded.
		this.f_19804_.m_135372_(CT_TYPE, "0");
		this.f_19804_.m_135372_(OWNER_UUID, "");
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "training_spirit_default");
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	public void setAnimation(String animation) {
		this.f_19804_.m_135381_(ANIMATION, animation);
	}

	public String getCTType() {
		return this.f_19804_.m_135370_(CT_TYPE);
	}

	public void setCTType(String ctType) {
		this.f_19804_.m_135381_(CT_TYPE, ctType);
	}

	/**
	 * The owner's UUID as a string, "" when it has none. The renderer draws the owner's skin from
	 * it.
	 */
	public String getOwnerUUID() {
		return this.f_19804_.m_135370_(OWNER_UUID);
	}

	public void setOwnerUUID(UUID ownerUUID) {
		// A null owner is stored as "", the same value as having no owner.
		this.f_19804_.m_135381_(OWNER_UUID, ownerUUID == null ? "" : ownerUUID.toString());
	}

	/**
	 * Ticks left before the spirit is removed; a negative value never removes it.
	 */
	public void setDespawnTimer(int ticks) {
		this.despawnTimer = ticks;
	}

	public int getDespawnTimer() {
		return this.despawnTimer;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21346_.m_25352_(2, new HurtByTargetGoal(this));
		this.f_21345_.m_25352_(3, new RandomStrollGoal(this, 1));
		this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(5, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("CTType", this.getCTType());
		compound.m_128359_("OwnerUUID", this.getOwnerUUID());
		// The timer is saved even when it is -1, so a reloaded spirit keeps its "never" state.
		compound.m_128405_("DespawnTimer", this.despawnTimer);
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is read only if present, so a tag missing one keeps that field's default.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("CTType"))
			this.setCTType(compound.m_128461_("CTType"));
		if (compound.m_128441_("OwnerUUID"))
			this.f_19804_.m_135381_(OWNER_UUID, compound.m_128461_("OwnerUUID"));
		if (compound.m_128441_("DespawnTimer"))
			this.despawnTimer = compound.m_128451_("DespawnTimer");
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// A newly requested animation (setAnimation) is picked up by the procedure controller.
		if (!this.getSyncedAnimation().equals(this.lastSyncedAnimation)) {
			this.lastSyncedAnimation = this.getSyncedAnimation();
			if (!this.lastSyncedAnimation.equals("undefined"))
				this.animationprocedure = this.lastSyncedAnimation;
		} else if (!this.m_9236_().m_5776_() && !this.lastSyncedAnimation.equals("undefined")) {
			this.setAnimation("undefined");
		}
		// With setDespawnTimer(2), the countdown goes 2 to 1 to 0, and the spirit is removed on
		// the third tick; it runs only where the level's m_5776_ check is false.
		if (!this.m_9236_().m_5776_() && this.despawnTimer >= 0) {
			if (this.despawnTimer == 0)
				this.m_146870_();
			else
				this.despawnTimer--;
		}
	}

	private PlayState movementPredicate(AnimationState event) {
		if (this.animationprocedure.equals("empty")) {
			// Walk plays if the state reports movement or limb swing is at or beyond ±0.15 (0.2
			// counts even when not moving); otherwise idle plays.
			if (event.isMoving() || !(event.getLimbSwingAmount() > -0.15F && event.getLimbSwingAmount() < 0.15F))
				return event.setAndContinue(RawAnimation.begin().thenLoop("walk"));
			return event.setAndContinue(RawAnimation.begin().thenLoop("idle"));
		}
		// While a procedure animation is pending, this controller stops and leaves the model to
		// the procedure controller.
		return PlayState.STOP;
	}

	/**
	 * Name last seen by procedurePredicate; a mismatch with animationprocedure marks a new request
	 * that needs a controller reset.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationState event) {
		// Enters when a pending name finds the controller stopped, or when the name differs from
		// prevAnim and is not "empty"; a name still playing with no change skips both branches and
		// continues.
		if (!this.animationprocedure.equals("empty") && event.getController().getAnimationState() == AnimationController.State.STOPPED
				|| (!this.animationprocedure.equals(prevAnim) && !this.animationprocedure.equals("empty"))) {
			if (!this.animationprocedure.equals(prevAnim))
				event.getController().forceAnimationReset();
			event.getController().setAnimation(RawAnimation.begin().thenPlay(this.animationprocedure));
			// If the controller still reports stopped after the play is set, the request is
			// treated as finished: the name is cleared to "empty" and prevAnim follows it below.
			if (event.getController().getAnimationState() == AnimationController.State.STOPPED) {
				this.animationprocedure = "empty";
				event.getController().forceAnimationReset();
			}
		} else if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		prevAnim = this.animationprocedure;
		return PlayState.CONTINUE;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Both controllers use a 4-tick transition; movement and procedure take turns because each
		// predicate stops when the other is active.
		data.add(new AnimationController(this, "movement", 4, this::movementPredicate));
		data.add(new AnimationController(this, "procedure", 4, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 100);
		builder = builder.m_22268_(Attributes.f_22284_, 5);
		builder = builder.m_22268_(Attributes.f_22281_, 8);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		return builder;
	}
}
