/*
 * Defines a tameable, GeckoLib-animated mob that follows its owner and fights whatever hurts the
 * owner, whatever the owner attacks, or whatever hurts the clone itself. Three synced values carry
 * state to clients: ATTACK_MODE, ANIMATION and TEXTURE. TEXTURE and ATTACK_MODE are also written
 * to and read from saved tags. A caller requests a one-shot animation through setAnimation. The
 * tick copies each new synced name into animationprocedure, the "procedure" controller plays it
 * once and sets the field back to "empty", and the "movement" controller then resumes walk or
 * idle, so the two controllers hand over through that one field.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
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
 * Purple Wukong clone (SpawnFakeCloneProcedure). Owned through m_21816_; follows and defends the owner. TEXTURE names an entity texture, "purple_clones" meaning the owner's skin.
 */
public class FakePurpleClonesEntity extends TamableAnimal implements GeoEntity {
	/**
	 * Defaults to false in m_8097_; saved under "AttackMode" and restored on load.
	 */
	public static final EntityDataAccessor<Boolean> ATTACK_MODE = SynchedEntityData.m_135353_(FakePurpleClonesEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Request channel for one-shot animations: a name written here reaches every side's tick,
	 * which copies a changed value into animationprocedure; "undefined" means no request.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(FakePurpleClonesEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(FakePurpleClonesEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Name of the one-shot animation the procedure controller is playing, or "empty" when none;
	 * walk and idle only play while it is "empty".
	 */
	public String animationprocedure = "empty";
	/**
	 * Last ANIMATION value this side has seen, so the tick reacts only to changes; it starts equal
	 * to the synced default, so a fresh entity has no pending request.
	 */
	private String lastSyncedAnimation = "undefined";

	/**
	 * Constructor taking the Forge spawn message; it reads nothing from the packet and builds the
	 * registered PURPLE_CLONES type.
	 */
	public FakePurpleClonesEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.PURPLE_CLONES.get(), world);
	}

	public FakePurpleClonesEntity(EntityType<FakePurpleClonesEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(ATTACK_MODE, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "purple_clones");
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

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(1, new FloatGoal(this));
		// When goals compete, lower numbers take precedence, so floating (1) comes before melee
		// (2), and melee before following the owner (3). Reach is this mob's m_20205_ squared plus
		// the target's m_20205_; with 0.6 for both that gives 0.36 + 0.6 = 0.96.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		// Speed factor 1.2; following starts at 8 blocks from the owner and stops at 2.
		this.f_21345_.m_25352_(3, new FollowOwnerGoal(this, 1.2, 8f, 2f, false));
		this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
		// Target goals in order: whatever hurts the owner, then whatever the owner attacks, then
		// whatever hurts the clone.
		this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this));
		this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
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
		compound.m_128379_("AttackMode", this.f_19804_.m_135370_(ATTACK_MODE));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only if present, so a tag without it keeps the m_8097_ default
		// ("purple_clones" or false).
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AttackMode"))
			this.f_19804_.m_135381_(ATTACK_MODE, compound.m_128471_("AttackMode"));
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// A newly requested animation (setAnimation) is picked up by the procedure controller.
		// The server then sets the synced value back to "undefined", so the same animation
		// asked for again is a change too.
		if (!this.getSyncedAnimation().equals(this.lastSyncedAnimation)) {
			this.lastSyncedAnimation = this.getSyncedAnimation();
			// A change back to "undefined" only updates the tracker; it never clears an animation
			// that is already playing.
			if (!this.lastSyncedAnimation.equals("undefined"))
				this.animationprocedure = this.lastSyncedAnimation;
		} else if (!this.m_9236_().m_5776_() && !this.lastSyncedAnimation.equals("undefined")) {
			this.setAnimation("undefined");
		}
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		return null;
	}

	/**
	 * Walk plays when GeckoLib reports movement or when the limb swing lies outside (-0.15, 0.15):
	 * 0.2 gives walk, and 0.1 with no movement gives idle. While a one-shot is set, this returns
	 * STOP and yields to the procedure controller.
	 */
	private PlayState movementPredicate(AnimationState event) {
		if (this.animationprocedure.equals("empty")) {
			if (event.isMoving() || !(event.getLimbSwingAmount() > -0.15F && event.getLimbSwingAmount() < 0.15F))
				return event.setAndContinue(RawAnimation.begin().thenLoop("walk"));
			return event.setAndContinue(RawAnimation.begin().thenLoop("idle"));
		}
		return PlayState.STOP;
	}

	/**
	 * Name procedurePredicate saw on its previous evaluation; when it differs from
	 * animationprocedure, a new request has arrived and the controller is reset.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationState event) {
		// Trace for a request "x": on the first pass prevAnim is "empty", so the second clause
		// holds, the controller is reset and told to play "x". Later passes skip both branches
		// while "x" runs. Once the controller reports STOPPED, the first clause holds, and if it
		// still reports STOPPED after setAnimation, animationprocedure becomes "empty". The next
		// pass then returns STOP.
		if (!this.animationprocedure.equals("empty") && event.getController().getAnimationState() == AnimationController.State.STOPPED
				|| (!this.animationprocedure.equals(prevAnim) && !this.animationprocedure.equals("empty"))) {
			if (!this.animationprocedure.equals(prevAnim))
				event.getController().forceAnimationReset();
			event.getController().setAnimation(RawAnimation.begin().thenPlay(this.animationprocedure));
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
		// Both controllers use a transition length of 4, and "movement" is registered first. The
		// procedure controller is the only one that writes animationprocedure.
		data.add(new AnimationController(this, "movement", 4, this::movementPredicate));
		data.add(new AnimationController(this, "procedure", 4, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public static void init() {
	}

	/**
	 * Values are fixed for the whole type: the builder starts from Mob.m_21552_(), and each
	 * m_22268_ call sets one of seven attributes.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 20);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		builder = builder.m_22268_(Attributes.f_22282_, 0);
		builder = builder.m_22268_(Attributes.f_22285_, 0);
		return builder;
	}
}
