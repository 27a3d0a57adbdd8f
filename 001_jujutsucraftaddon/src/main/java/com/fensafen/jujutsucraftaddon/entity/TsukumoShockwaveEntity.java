/*
 * A stationary, expanding ring pushes living things outward from its centre. Over its first 20
 * ticks, each server tick of m_8119_ grows the radius from 0.5 to 8 × WaveScale. It then finds
 * targets inside a horizontal circle of that radius, in a band from 1 below to 3 above the entity,
 * and knocks each one away and upward. Owner and scale come from persistent data: setOwner writes
 * the owner UUID and WaveScale must be set by the spawner. A game-time stamp on each victim limits
 * pushes to one per 6 ticks.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TsukumoShockwaveEntity extends Monster implements GeoEntity {

   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

   /**
    * The radius reaches its maximum after this many ticks and then holds.
    */
   private static final int GROWTH_TICKS = 20;
   private static final double BASE_MAX_RADIUS = 8.0D;
   /**
    * Minimum game ticks between pushes on the same victim, tracked in the victim's own persistent
    * data.
    */
   private static final int PER_VICTIM_COOLDOWN = 6;

   public TsukumoShockwaveEntity(EntityType<? extends Monster> type, Level level) {
      super(type, level);
      this.m_20242_(true);
      this.m_20331_(true);
      this.m_20225_(true);
   }

   /**
    * Health 1 and 0 for the other three attributes set here.
    */
   public static AttributeSupplier.Builder createAttributes() {
      return Monster.m_33035_()
             .m_22268_(Attributes.f_22276_, 1.0D)
             .m_22268_(Attributes.f_22279_, 0.0D)
             .m_22268_(Attributes.f_22281_, 0.0D)
             .m_22268_(Attributes.f_22277_, 0.0D);
   }

   /**
    * A null owner leaves any earlier owner UUID in place.
    */
   public void setOwner(Player owner) {
      if(owner != null) {
         this.getPersistentData().m_128362_("OwnerUUID", owner.m_20148_());
      }

   }

   public void m_8119_() {
      super.m_8119_();
      if(this.m_9236_().m_5776_()) {
         return;
      }
      int age = this.f_19797_;

      double waveScale = 1.0D;
      // A WaveScale below 1 is raised to 1 and a missing one means 1, so the wave can only be
      // enlarged.
      if(this.getPersistentData().m_128441_("WaveScale")) {
         waveScale = Math.max(1.0D, this.getPersistentData().m_128459_("WaveScale"));
      }

      double maxRadius = BASE_MAX_RADIUS * waveScale;
      double progress = Math.min(1.0D, (double)age / GROWTH_TICKS);
      // Linear growth: at scale 1 and age 10, progress is 0.5 and the radius 0.5 + 7.5 × 0.5 =
      // 4.25; from age 20 on it stays 8.
      double currentRadius = 0.5D + (maxRadius - 0.5D) * progress;

      Player ownerPlayer = null;
      // The owner is looked up by UUID each tick; if it is not found in this level, no friendly
      // filter applies and everything but other shockwaves is a target.
      if(this.getPersistentData().m_128441_("OwnerUUID") && this.m_9236_() instanceof ServerLevel sl) {
         UUID ownerId = this.getPersistentData().m_128342_("OwnerUUID");
         Entity e = sl.m_8791_(ownerId);
         if(e instanceof Player p) {
            ownerPlayer = p;
         }
      }
      Player finalOwner = ownerPlayer;

      // A square of the current radius, from 1 below to 3 above the entity; the distance check
      // below trims it to a circle.
      AABB box = new AABB(this.m_20185_() - currentRadius, this.m_20186_() - 1.0D, this.m_20189_() - currentRadius, this.m_20185_() + currentRadius, this.m_20186_() + 3.0D, this.m_20189_() + currentRadius);

      List<LivingEntity> victims = this.m_9236_().m_6443_(LivingEntity.class, box, (target) -> {
         return !(target instanceof TsukumoShockwaveEntity) && (finalOwner == null || !AoeTargetFilter.isFriendly(finalOwner, target)); });
      long now = this.m_9236_().m_46467_();
      Iterator iterator = victims.iterator();

      while(iterator.hasNext()) {
         LivingEntity victim = (LivingEntity)iterator.next();
         double dxC = victim.m_20185_() - this.m_20185_();
         double dzC = victim.m_20189_() - this.m_20189_();
         double horizDist = Math.sqrt(dxC * dxC + dzC * dzC);
         if(horizDist > currentRadius) {
            continue;
         }
         // All shockwaves share this stamp key, so a push from any of them starts the cooldown; a
         // victim with no stamp reads 0 and passes.
         long lastHit = victim.getPersistentData().m_128454_("tsukumo_shockwave_lastHit");
         if(now - lastHit < (long)PER_VICTIM_COOLDOWN) {
            continue;
         }
         victim.getPersistentData().m_128356_("tsukumo_shockwave_lastHit", now);

         double dx = victim.m_20185_() - this.m_20185_();
         double dz = victim.m_20189_() - this.m_20189_();
         double dist = Math.sqrt(dx * dx + dz * dz);
         // A victim exactly at the centre gets a fixed X-axis direction instead of a division by
         // zero.
         if(dist < 0.01D) {
            dx = 1.0D;
            dz = 0.0D;
            dist = 1.0D;
         }
         // Push strength falls from 1.5 to 1.0 as the wave grows, times WaveScale. The direction
         // is negated because the knockback call pushes opposite to the vector it gets, so victims
         // move outward.
         double kbStrength = (1.5D - 0.5D * progress) * waveScale;
         victim.m_147240_(kbStrength, -dx / dist, -dz / dist);
         // Extra lift of 0.35 × WaveScale; the flag set next makes the server send the new motion
         // to the client.
         victim.m_20256_(victim.m_20184_().m_82520_(0.0D, 0.35D * waveScale, 0.0D));
         victim.f_19864_ = true;
         // сброс дистанции падения
         victim.f_19789_ = 0.0F;
      }
   }

   /**
    * Plays the expand animation once and holds its last frame.
    */
   public void registerControllers(AnimatableManager.ControllerRegistrar reg) { reg.add(new AnimationController<>(this, "wave_ctrl", 0, (state) -> state.setAndContinue(RawAnimation.begin().then("animation.tsukumo_shockwave.expand", Animation.LoopType.HOLD_ON_LAST_FRAME))));}

   public AnimatableInstanceCache getAnimatableInstanceCache() {return this.cache;}

   /**
    * This and the next override both return false, turning off two of the entity's
    * collision-related queries.
    */
   public boolean m_5829_() {
      return false;
   }

   public boolean m_6094_() {
      return false;
   }

}
