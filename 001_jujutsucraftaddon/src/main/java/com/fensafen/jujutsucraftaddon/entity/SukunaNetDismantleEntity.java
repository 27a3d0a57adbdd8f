/*
 * A net-shaped projectile flies in a straight line and is discarded once its age passes 60 ticks.
 * On the way it cuts a grid-shaped swath of blocks and slices living things it passes. Each server
 * tick, m_8119_ reapplies any velocity pinned by keepFlying and advances the entity in sub-steps.
 * It then hands the previous and new positions to destroyBlocksInNetFaceSweep, which lays a 5-by-5
 * lattice of bars across the net face through destroyBarsAtPosition and samples each bar in
 * destroyAlongLine. Every fourth tick, doAoeHits damages each of the owner's enemies in a cube
 * around the net, once per net. The net's facing comes from the synced yaw and pitch, so the
 * spawner must set them; collision hits themselves do nothing.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SukunaNetDismantleEntity extends ThrowableProjectile implements GeoEntity {

   public static final int MAX_LIFETIME_TICKS = 60;
   public static final float DEFAULT_SPEED = 1.5F;
   public static final float BASE_NET_SIZE = 5.0F;
   /**
    * Upper bound on movement sub-steps per tick; with one step per block of speed, anything faster
    * than 8 blocks per tick takes longer strides.
    */
   public static final int MAX_SUBSTEPS = 8;
   public static final double BAR_TOLERANCE = 0.5;
   /**
    * Bar positions as fractions of the net's side length: for a side of 5 they put bars at -1.67,
    * -0.83, 0, 0.83 and 1.67 blocks from the centre.
    */
   public static final float[] BAR_OFFSET_FACTORS = new float[]{-0.33333334F, -0.16666667F, 0.0F, 0.16666667F, 0.33333334F};
   /**
    * Scale, charge factor, yaw and pitch live in synced entity data so clients see the same
    * values; yaw and pitch are in degrees and set which way the bar lattice faces.
    */
   private static final EntityDataAccessor<Float> DATA_SCALE = SynchedEntityData.m_135353_(SukunaNetDismantleEntity.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> DATA_CHARGE_FACTOR = SynchedEntityData.m_135353_(SukunaNetDismantleEntity.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> DATA_NET_YAW = SynchedEntityData.m_135353_(SukunaNetDismantleEntity.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> DATA_NET_PITCH = SynchedEntityData.m_135353_(SukunaNetDismantleEntity.class, EntityDataSerializers.f_135029_);
   private static final ResourceKey<DamageType> DAMAGE_CURSE_KEY;
   /**
    * Base damage per hit before the config multiplier; setDamage replaces it.
    */
   private float damage = 200.0F;
   /**
    * UUIDs of entities already struck, so each entity takes at most one hit for the whole life of
    * this net, not one per pulse.
    */
   private final Set<UUID> alreadyHit = new HashSet();
   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
   private int blockDestroyCounter = 0;
   /**
    * End position of the previous tick's sweep; null until the first server tick, when the sweep
    * starts from the current position instead.
    */
   private Vec3 lastDestroyPos = null;
   /**
    * Velocity pinned by keepFlying and reapplied at the start of each tick; null means the
    * projectile keeps whatever motion it has.
    */
   @Nullable
   private Vec3 steadyFlight;


   public SukunaNetDismantleEntity(EntityType<? extends ThrowableProjectile> type, Level level) {
      super(type, level);
      // Gravity is switched off here and m_7139_ also returns 0, so the net keeps its line.
      this.m_20242_(true);
   }

   /**
    * Client-side constructor for the spawn packet built in m_5654_; the packet's contents are not
    * read and the entity type is fixed.
    */
   public SukunaNetDismantleEntity(PlayMessages.SpawnEntity packet, Level level) {
      this((EntityType)JujutsucraftaddonModEntities.SUKUNA_NET_DISMANTLE.get(), level);
   }

   /**
    * Defaults are scale 1 and 0 for the rest; a zero yaw and pitch makes the net face +Z until
    * they are set.
    */
   protected void m_8097_() {
      this.f_19804_.m_135372_(DATA_SCALE, Float.valueOf(1.0F));
      this.f_19804_.m_135372_(DATA_CHARGE_FACTOR, Float.valueOf(0.0F));
      this.f_19804_.m_135372_(DATA_NET_YAW, Float.valueOf(0.0F));
      this.f_19804_.m_135372_(DATA_NET_PITCH, Float.valueOf(0.0F));
   }

   public void setDamage(float value) {
      this.damage = value;
   }

   public void setScale(float scale) {
      this.f_19804_.m_135381_(DATA_SCALE, Float.valueOf(scale));
   }

   public float getScale() {
      return this.f_19804_.m_135370_(DATA_SCALE).floatValue();
   }

   public void setChargeFactor(float factor) {
      this.f_19804_.m_135381_(DATA_CHARGE_FACTOR, Float.valueOf(factor));
   }

   public float getChargeFactor() {
      return this.f_19804_.m_135370_(DATA_CHARGE_FACTOR).floatValue();
   }

   public void setNetYaw(float yaw) {
      this.f_19804_.m_135381_(DATA_NET_YAW, Float.valueOf(yaw));
   }

   public float getNetYaw() {
      return this.f_19804_.m_135370_(DATA_NET_YAW).floatValue();
   }

   public void setNetPitch(float pitch) {
      this.f_19804_.m_135381_(DATA_NET_PITCH, Float.valueOf(pitch));
   }

   public float getNetPitch() {
      return this.f_19804_.m_135370_(DATA_NET_PITCH).floatValue();
   }

   /**
    * Pins the velocity: it is set now and reapplied every tick, so anything that changes the
    * motion in between is undone.
    */
   public void keepFlying(Vec3 velocity) {
      this.steadyFlight = velocity;
      this.m_20256_(velocity);
   }

   /**
    * The pinned velocity if one is set, otherwise the current motion.
    */
   public Vec3 flight() {
      return this.steadyFlight != null? this.steadyFlight : this.m_20184_();
   }

   public Packet<ClientGamePacketListener> m_5654_() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   protected float m_7139_() {
      return 0.0F;
   }

   protected void m_6532_(HitResult result) {}

   
   // ТИК - движение подшагами, слом блоков по пути, урон каждые 4 тика
   public void m_8119_() {
      if(this.steadyFlight != null) {
         this.m_20256_(this.steadyFlight);
         this.getPersistentData().m_128473_("Stop");
      }

      super.m_8119_();
      if(!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel) { // проверка мира на серваке и приводим объект к ЛВЛ
         ServerLevel sl = (ServerLevel)this.m_9236_();
         Vec3 vel = this.m_20184_();
         // A NaN component would poison every position and sweep computed below, so the motion is
         // zeroed instead.
         if(Double.isNaN(vel.f_82479_) || Double.isNaN(vel.f_82480_) || Double.isNaN(vel.f_82481_)) {
            vel = Vec3.f_82478_;
            this.m_20256_(vel);
         }
         double speed = vel.m_82553_();
         // One sub-step per block of speed, clamped to 1..8: speed 1.5 gives 2 steps of 0.75,
         // speed 0 still gives 1 step of zero length, and speed 20 gives 8 steps of 2.5.
         int steps = Math.max(1, Math.min(MAX_SUBSTEPS, (int)Math.ceil(speed)));
         Vec3 stepVec = steps > 0? vel.m_82490_(1.0 / (double)steps) : Vec3.f_82478_;
         // Block breaking depends on a boolean world game rule; damage pulses run either way.
         boolean canDestroy = sl.m_46469_().m_46207_(GameRules.f_46132_);
         Vec3 oldPos;
         // Starting from the previous tick's end position makes the sweep also cover any movement
         // the parent tick applied, so no gap is left between ticks.
         if(this.lastDestroyPos != null) {
            oldPos = this.lastDestroyPos;
         } else {
            oldPos = this.m_20182_();
         }

         // The position moves by the whole velocity in equal parts; setPos does no collision
         // checks, so blocks do not stop the net.
         for(int i = 0; i < steps; ++i) {
            this.m_6034_(this.m_20185_() + stepVec.f_82479_, this.m_20186_() + stepVec.f_82480_, this.m_20189_() + stepVec.f_82481_);
         }

         Vec3 newPos = this.m_20182_();
         if(canDestroy) {
            this.destroyBlocksInNetFaceSweep(sl, oldPos, newPos); // передаем три параметра
         }

         this.lastDestroyPos = newPos;
         int age = this.f_19797_;
         // Damage pulses run on every age divisible by 4; alreadyHit still limits each entity to
         // one hit.
         if(age % 4 == 0) {
            this.doAoeHits(sl);
         }

         // Writes back the velocity read after the parent tick, so the next tick starts from the
         // same motion.
         this.m_20256_(vel);
         // Removed on the first tick past MAX_LIFETIME_TICKS.
         if(this.f_19797_ > MAX_LIFETIME_TICKS) {
            this.m_146870_();
         }
      }
   }
   
   // метрика для перевода из дегр в радианы(поворот и наклон синхронизированны через ентитидата) 
   private Vec3 computeForwardFromSyncedData() { 
      float yawDeg = this.getNetYaw();
      float pitchDeg = this.getNetPitch();
      if(pitchDeg > 89.9F) {
         pitchDeg = 89.9F;
      }
      if(pitchDeg < -89.9F) {
         pitchDeg = -89.9F;
      }
      if(Float.isNaN(yawDeg)) {
         yawDeg = 0.0F;
      }
      if(Float.isNaN(pitchDeg)) {
         pitchDeg = 0.0F;
      }
      double yawRad = Math.toRadians(yawDeg);  // переводим угол в радианы
      double pitchRad = Math.toRadians(pitchDeg); // -//-
      Vec3 dir = new Vec3(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
      // A near-zero or NaN result falls back to +Z, so callers always get a usable unit vector.
      if(!Double.isNaN(dir.f_82479_) && !Double.isNaN(dir.f_82480_) && !Double.isNaN(dir.f_82481_) && dir.m_82556_() >= 1.0E-6D) {
         return dir.m_82541_();
      } else {
         return new Vec3(0.0D, 0.0D, 1.0D);
      }
   }

   /**
    * Right vector across the net face: world up crossed with forward gives (fz, 0, -fx)
    * normalized, so a forward of +Z yields a right of +X. Within about 2.6 degrees of vertical
    * that product nearly vanishes, so +X is used instead.
    */
   private Vec3 computeRight(Vec3 forward) {
      if(Math.abs(forward.f_82480_) > 0.999D) {
         return new Vec3(1.0D, 0.0D, 0.0D);
      } else {
         Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
         return worldUp.m_82537_(forward).m_82541_();
      }
   }

   // попадалово - метод вызывается каждый 4 тик 
   private void doAoeHits(ServerLevel sl) {
      // Runs only when the owner is a player; a net without a player owner deals no damage.
      if(this.m_19749_() instanceof Player owner) {
         // Axis-aligned cube of side 5 × scale around the net, whatever way it faces; scale 2
         // gives a 10-block cube.
         float w = BASE_NET_SIZE * this.getScale();
         float half = w / 2.0F;
         AABB box = new AABB(this.m_20185_() - (double)half, this.m_20186_() - (double)half, this.m_20189_() - (double)half,this.m_20185_() + (double)half, this.m_20186_() + (double)half, this.m_20189_() + (double)half);
         List<LivingEntity> hits = sl.m_6443_(LivingEntity.class, box, (e) -> {
            return e != owner && e.m_6084_() && !e.m_5833_();});
         Holder<DamageType> holder;
         // If the damage type cannot be resolved, the whole pulse is skipped.
         try {
            holder = (Holder)sl.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE_CURSE_KEY);
         } catch (Exception m) {
            return;
         }
    
         double cfgMult = GameChangeManager.getDamageMult("sukuna_dismantle");
         float baseScaled = this.damage;
         // The config multiplier applies only when it is positive and not 1: 200 with 1.5 becomes
         // 300, while 0 or a negative value leaves 200.
         if(cfgMult > 0.0D && cfgMult != 1.0D) {
            baseScaled = (float)((double)baseScaled * cfgMult);
         }
         Vec3 forward = this.computeForwardFromSyncedData();
         Iterator iterator = hits.iterator();
         while(iterator.hasNext()) {
            LivingEntity victim = (LivingEntity)iterator.next();
            if(!AwakeningTargetFilter.isValidEnemyTarget(owner, victim)) {
               continue;
            }
            // The target is marked before the protected-region check, so one standing in a
            // protected area on its first pulse is never hit by this net later.
            if(!this.alreadyHit.add(victim.m_20148_())) {
               continue;
            }
            if(ProtectedRegionRegistry.isProtected(sl, victim.m_20183_())) {
               continue;
            }
            // Zeroing the invulnerability timer lets this hit land even if the victim was hurt
            // moments ago.
            victim.f_19802_ = 0;
            float hpBefore = victim.m_21223_();
            victim.m_6469_(new DamageSource(holder, this, owner), baseScaled);
            float hpAfter = victim.m_21223_();
            float actualDamage = hpBefore - hpAfter;
            // Whatever reductions shaved off is taken from health directly. Example: base 200,
            // health 300 dropping only to 250 means 150 more comes off, leaving 100. If that
            // reaches zero from above, the kill call finishes the victim; the 0.01 margin ignores
            // float noise.
            if(actualDamage < baseScaled - 0.01F) { // damage bypass: снимаем недошедший урон напрямую
               float remaining = baseScaled - actualDamage;
               float newHp = Math.max(0.0F, hpAfter - remaining);
               victim.m_21153_(newHp);
               if(newHp <= 0.0F && hpAfter > 0.0F) {
                  victim.m_6074_();
               }
            }
            // fatigue
            victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 20 * 4, 1, false, false));
            double k = 0.6D;
            // Replaces the victim's motion with a push along the net's horizontal forward at 0.6
            // strength plus a fixed 0.3 lift; the flag set next makes the server send that motion
            // to the client.
            victim.m_20334_(forward.f_82479_ * k, 0.3D, forward.f_82481_ * k);
            victim.f_19864_ = true;
            // Sound pitch varies randomly between 0.9 and 1.1.
            sl.m_5594_((Player)null, victim.m_20183_(), JujutsucraftaddonModSounds.SLASH2.get(), SoundSource.PLAYERS, 0.8F, 0.9F + sl.f_46441_.m_188501_() * 0.2F);
         }
      }
   }
   // слом блоков сеткой на пути от старой до новой позиции
   private void destroyBlocksInNetFaceSweep(ServerLevel sl, Vec3 oldPos, Vec3 newPos) {
      Vec3 forward = this.computeForwardFromSyncedData();
      Vec3 right = this.computeRight(forward);
      Vec3 up = forward.m_82537_(right).m_82541_();
      if(!Double.isNaN(right.f_82479_) && !Double.isNaN(up.f_82479_)) { // проверка сквейпер
         double size = (double)(BASE_NET_SIZE * this.getScale());
         double halfSize = size * 0.5D; // половина ширины сквейпера 
         Vec3 sweepDir = newPos.m_82546_(oldPos); // вектор смещения за тик
         double sweepDist = sweepDir.m_82553_(); // запрос длины проекции
         int sweepSteps = Math.max(1, (int)Math.ceil(sweepDist / 0.5D)); // адаптасия шага скан
         Set<Long> destroyedThisTick = new HashSet(); 
         for(int step = 0; step <= sweepSteps; ++step) {
            double t = (double)step / (double)sweepSteps;
            Vec3 center = oldPos.m_82549_(sweepDir.m_82490_(t)); // walk center
            this.destroyBarsAtPosition(sl, center, right, up, size, halfSize, destroyedThisTick);
         }
      }
   }
  // скан по горизонтали и вертикали с одним центром
   private void destroyBarsAtPosition(ServerLevel sl, Vec3 center, Vec3 right, Vec3 up, double size, double halfSize, Set<Long> destroyed) {
      float[] arr = BAR_OFFSET_FACTORS;
      int len = arr.length;
      float factor;
      double upOff;
      Vec3 barCenter;
      Vec3 start;
      Vec3 end;
      for(int i = 0; i < len; ++i) {
         factor = arr[i];
         upOff = factor * size;
         barCenter = center.m_82549_(up.m_82490_(upOff));
         start = barCenter.m_82549_(right.m_82490_(-halfSize));
         end = barCenter.m_82549_(right.m_82490_(halfSize));
         this.destroyAlongLine(sl, start, end, destroyed);
      }

      arr = BAR_OFFSET_FACTORS;
      len = arr.length;

      for(int i = 0; i < len; ++i) {
         factor = arr[i];
         upOff = factor * size;
         barCenter = center.m_82549_(right.m_82490_(upOff));
         start = barCenter.m_82549_(up.m_82490_(-halfSize));
         end = barCenter.m_82549_(up.m_82490_(halfSize));
         this.destroyAlongLine(sl, start, end, destroyed);
      }
   }
   // слом блоков вдоль линии
   private void destroyAlongLine(ServerLevel sl, Vec3 start, Vec3 end, Set<Long> destroyed) {
      Vec3 dir = end.m_82546_(start); 
      double length = dir.m_82553_();
      if(length < 0.001D) {
         return;
      }
      double dx = Math.abs(dir.f_82479_);
      double dy = Math.abs(dir.f_82480_);
      double dz = Math.abs(dir.f_82481_);
      double EPS = 0.01D;
      double sx = start.f_82479_;
      double sy = start.f_82480_;
      double sz = start.f_82481_;
      if(dx < EPS) {
         sx = Math.floor(sx) + 0.5D;
      }
      if(dy < EPS) {
         sy = Math.floor(sy) + 0.5D;
      }
      if(dz < EPS) {
         sz = Math.floor(sz) + 0.5D;
      }
      Vec3 snapStart = new Vec3(sx, sy, sz);
      Vec3 snapEnd = snapStart.m_82549_(dir);
      // About 50 samples per block and at least 2: a 5-block bar uses 250 intervals 0.02 apart.
      int steps = Math.max(2, (int)Math.ceil(length * 50.0D));
      for(int i = 0; i <= steps; ++i) {
         double t = (double)i / (double)steps;
         double x = snapStart.f_82479_ + (snapEnd.f_82479_ - snapStart.f_82479_) * t;
         double y = snapStart.f_82480_ + (snapEnd.f_82480_ - snapStart.f_82480_) * t;
         double z = snapStart.f_82481_ + (snapEnd.f_82481_ - snapStart.f_82481_) * t;
         int bx = (int)Math.floor(x);
         int by = (int)Math.floor(y);
         int bz = (int)Math.floor(z);
         // Packs the cell into one long for the visited set: the low 26 bits of x at bit 38, the
         // low 26 bits of z at bit 12, and the low 12 bits of y at the bottom.
         long key = (long)(bx & 67108863) << 38 | (long)(bz & 67108863) << 12 | ((long)by & 4095L);
         if(destroyed.add(Long.valueOf(key))) { 
            this.tryRemoveBlock(sl, new BlockPos(bx, by, bz)); 
         }
      }
   }
   // ломаем блок, если это не воздух, не один из двух исключённых блоков и регион не защищён
   private void tryRemoveBlock(ServerLevel sl, BlockPos pos) {
      BlockState bs = sl.m_8055_(pos);
      if(bs.m_60795_() || bs.m_60713_(Blocks.f_50752_) || bs.m_60713_(Blocks.f_50375_)) {
         return;
      }
      if (ProtectedRegionRegistry.isProtected(sl, pos)) return;

      // Removed with the non-moving flag rather than broken.
      sl.m_7471_(pos, false);
   }

   /**
    * One looping fly animation with no transition time.
    */
   public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
      controllers.add(new AnimationController[]{
         new AnimationController<>(this, "fly", 0, (state) -> {
         state.getController().setAnimation(RawAnimation.begin().thenLoop("animation.sukuna_net_dismantle_entity.fly")); return PlayState.CONTINUE;
      })});
   }

   public AnimatableInstanceCache getAnimatableInstanceCache() {
      return this.cache;
   }

   static {
      // Key of the damage type looked up on each pulse in doAoeHits.
      DAMAGE_CURSE_KEY = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));
   }
}
