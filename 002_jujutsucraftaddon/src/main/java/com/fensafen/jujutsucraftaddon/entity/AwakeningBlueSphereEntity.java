/*
 * Implements a GeckoLib-animated sphere that stays in place, rejects damage and disappears at a
 * stored game time. The spawn method places the sphere and writes an owner UUID and an absolute
 * expiry time into its persistent data. Each tick pins the sphere in place, emits particles on the
 * server and discards it once the expiry time is reached. The save and load overrides copy the
 * same two values between persistent data and the entity's NBT, so they survive a reload.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
   private static final String OWNER_UUID_TAG = "AwakeningOwner";
   private static final String EXPIRES_AT_TAG = "AwakeningExpiresAt";
   /**
    * Built once per entity and returned by getAnimatableInstanceCache for GeckoLib's animation
    * state.
    */
   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

   /**
    * This is the client-side spawn path: the packet is ignored and the registered type is used
    * instead.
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

   /**
    * The expiry time is absolute game time, not a duration. For example, if it is spawned at time
    * 1000 with expiresAt 1200, it is discarded on the first tick at 1200 or later. A value of 0 or
    * less never expires. ownerUuid must not be null, and the method returns null if the type
    * cannot create an instance.
    */
   public static AwakeningBlueSphereEntity spawn(ServerLevel level, double x, double y, double z, UUID ownerUuid, long expiresAt) {
      AwakeningBlueSphereEntity sphere = JujutsucraftaddonModEntities.AWAKENING_BLUE_SPHERE.get().m_20615_(level);
      if (sphere == null) {
         return null;
      } else {
         sphere.m_7678_(x, y, z, 0.0F, 0.0F);
         sphere.setOwnerUuid(ownerUuid);
         sphere.getPersistentData().m_128356_("AwakeningExpiresAt", expiresAt);
         level.m_7967_(sphere);
         return sphere;
      }
   }

   public void m_6075_() {
      super.m_6075_();
      // Motion is zeroed and both flags from the constructor are reapplied every tick, so the
      // sphere keeps them even if something else changes them.
      this.m_20334_(0.0D, 0.0D, 0.0D);
      this.f_19794_ = true;
      this.m_20242_(true);
      if (this.m_9236_() instanceof ServerLevel serverLevel) {
         // Particles start 0.3 above the entity's position: 4 of the first kind with a wider
         // spread and 2 of the second with a tighter one.
         serverLevel.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 0.3D, this.m_20189_(), 4, 0.25D, 0.25D, 0.25D, 0.01D);
         serverLevel.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_() + 0.3D, this.m_20189_(), 2, 0.15D, 0.15D, 0.15D, 0.03D);
      }

      // Discard once the stored expiry game time has been reached
      if (!this.m_9236_().m_5776_() && this.getPersistentData().m_128454_("AwakeningExpiresAt") > 0L && this.m_9236_().m_46467_() >= this.getPersistentData().m_128454_("AwakeningExpiresAt")) {
         this.m_146870_();
      }

   }

   /**
    * A missing key reads as an empty string and yields null. A non-empty string that is not a
    * valid UUID makes UUID.fromString throw.
    */
   public UUID getOwnerUuid() {
      String raw = this.getPersistentData().m_128461_("AwakeningOwner");
      return raw.isEmpty() ? null : UUID.fromString(raw);
   }

   public void setOwnerUuid(UUID uuid) {
      this.getPersistentData().m_128359_("AwakeningOwner", uuid.toString());
   }

   protected void m_8099_() {
   }

   public MobType m_6336_() {
      return MobType.f_21640_;
   }

   public boolean m_6094_() {
      return false;
   }

   public boolean m_6785_(double distanceToClosestPlayer) {
      return false;
   }

   /**
    * Returns false for every source and amount, so no damage is applied.
    */
   public boolean m_6469_(@Nonnull DamageSource source, float amount) {
      return false;
   }

   /**
    * Scales the inherited size by 0.8 in both dimensions for every pose.
    */
   public EntityDimensions m_6972_(@Nonnull Pose pose) {
      return super.m_6972_(pose).m_20388_(0.8F);
   }

   /**
    * The Forge spawning packet is what lets the client build the entity through the packet
    * constructor.
    */
   public Packet<ClientGamePacketListener> m_5654_() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   public static void init() {
   }

   public static AttributeSupplier.Builder createAttributes() {
      return Mob.m_21552_()
         .m_22268_(Attributes.f_22276_, 200.0D)
         .m_22268_(Attributes.f_22279_, 0.0D)
         .m_22268_(Attributes.f_22280_, 0.0D);
   }

   /**
    * Mirrors the two persistent-data values into the saved tag, alongside whatever the superclass
    * writes.
    */
   public void m_7380_(@Nonnull CompoundTag tag) {
      super.m_7380_(tag);
      tag.m_128359_("AwakeningOwner", this.getPersistentData().m_128461_("AwakeningOwner"));
      tag.m_128356_("AwakeningExpiresAt", this.getPersistentData().m_128454_("AwakeningExpiresAt"));
   }

   /**
    * Missing keys come back as an empty string and 0. A sphere loaded without them therefore has
    * no owner and never expires.
    */
   public void m_7378_(@Nonnull CompoundTag tag) {
      super.m_7378_(tag);
      this.getPersistentData().m_128359_("AwakeningOwner", tag.m_128461_("AwakeningOwner"));
      this.getPersistentData().m_128356_("AwakeningExpiresAt", tag.m_128454_("AwakeningExpiresAt"));
   }

   private PlayState idle(AnimationState<AwakeningBlueSphereEntity> event) {
      event.getController().setAnimation(RawAnimation.begin().thenLoop("idle"));
      return PlayState.CONTINUE;
   }

   public void registerControllers(AnimatableManager.ControllerRegistrar data) {
      // A single controller whose 2 is the transition length in ticks when switching animations.
      data.add(new AnimationController[]{new AnimationController(this, "idle", 2, this::idle)});
   }

   public AnimatableInstanceCache getAnimatableInstanceCache() {
      return this.cache;
   }
}
