package com.fensafen.jujutsucraftaddon.ct.gilgamesh;

import com.fensafen.jujutsucraftaddon.entity.GilgameshGateEntity;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
   // Visual state of a single gate: its aim, animation states, recoil, particles and sounds.
   private static final class GateVisual {
      private final ServerLevel level;
      private final GilgameshGateEntity anchor;
      private final int index;
      private GilgameshPortalSkillSystem.GateVisual.GateAnimState animState;
      private int animStateTicks;
      private Vec3 aimDir;
      private int ageTicks;
      private int closeTicks;
      private int closeDurationTicks;
      private boolean closing;
      private int prefireTicks;
      private int prefireDurationTicks;
      private int emergeCueTicks;
      private int fireFlashTicks;
      private int recoilTicks;
      private int fireRecoveryTicks;
      private double recoilBack;
      private double recoilVel;

      private GateVisual(ServerLevel level, GilgameshGateEntity anchor, int index) {
         this.animState = GilgameshPortalSkillSystem.GateVisual.GateAnimState.SPAWN_OPEN;
         // Starts aimed along +Z with a 6-tick close until beginClosing picks a per-skill length.
         this.aimDir = new Vec3(0.0, 0.0, 1.0);
         this.closeDurationTicks = 6;
         this.level = level;
         this.anchor = anchor;
         this.index = index;
      }

      /**
       * Sets the rotation immediately with no easing, unlike tick. A null or negligible direction
       * keeps the previous aim.
       */
      private void snapAim(Vec3 desiredDir, GilgameshSkill skill) {
         if (desiredDir != null && desiredDir.m_82556_() > 1.0E-4) {
            this.aimDir = desiredDir.m_82541_();
         }

         float targetYaw = yawFromDir(this.aimDir);
         float targetPitch = pitchFromDir(this.aimDir);
         // RAIN_OF_TREASURES always uses pitch 89.5 whatever the aim, while yaw still follows it.
         if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
            targetPitch = 89.5F;
         }

         this.anchor.m_146922_(targetYaw);
         this.anchor.m_146926_(targetPitch);
         this.anchor.f_19859_ = targetYaw;
         this.anchor.f_19860_ = targetPitch;
      }

      private void tick(Vec3 pos, int castTick, GilgameshSkill skill, Vec3 idleAimDir) {
         // Does nothing for an anchor that isFinished would report as finished.
         if (this.anchor.m_6084_()) {
            this.ageTicks++;
            if (this.closing) {
               this.closeTicks++;
            }

            // All countdowns drop before the profiles below are computed. A 3-tick flash therefore
            // shows 2/3, 1/3, then 0.
            if (this.prefireTicks > 0) {
               this.prefireTicks--;
            }

            if (this.emergeCueTicks > 0) {
               this.emergeCueTicks--;
            }

            if (this.fireFlashTicks > 0) {
               this.fireFlashTicks--;
            }

            if (this.fireRecoveryTicks > 0) {
               this.fireRecoveryTicks--;
            }

            if (this.recoilTicks > 0) {
               this.recoilTicks--;
            }

            // Damped spring pulling the recoil offset back to rest.
            double springK = this.recoilTicks > 0 ? 0.42 : 0.26;
            double damping = this.recoilTicks > 0 ? 0.58 : 0.72;
            // Damped spring on the recoil offset, stiffer while recoilTicks runs. Example for
            // GATE_SHOT gate 0 right after a shot (back 0.52, vel -0.075, k 0.42, d 0.58): accel =
            // -0.2184 + 0.0435 = -0.1749, vel becomes -0.2499 and back becomes 0.2701.
            double accel = -springK * this.recoilBack - damping * this.recoilVel;
            this.recoilVel += accel;
            this.recoilBack += this.recoilVel;
            // Snaps both values to zero once both are tiny, so the spring settles exactly instead
            // of creeping forever.
            if (Math.abs(this.recoilBack) < 0.0015 && Math.abs(this.recoilVel) < 0.0015) {
               this.recoilBack = 0.0;
               this.recoilVel = 0.0;
            }

            this.anchor.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            if (idleAimDir != null && idleAimDir.m_82556_() > 1.0E-4 && this.prefireTicks <= 0 && this.fireFlashTicks <= 0) {
               Vec3 desired = idleAimDir.m_82541_();
               if (this.ageTicks <= 1) {
                  this.aimDir = desired;
               } else {
                  // Eases the aim about 22% of the way toward the idle direction per tick, then
                  // renormalises. The first tick snaps instead so a new gate does not swing in
                  // from the +Z default. The aim is left alone while prefiring or flashing so it
                  // stays on the shot direction.
                  this.aimDir = this.aimDir.m_82490_(0.78).m_82549_(desired.m_82490_(0.22));
                  if (this.aimDir.m_82556_() > 1.0E-4) {
                     this.aimDir = this.aimDir.m_82541_();
                  }
               }
            }

            float targetYaw = yawFromDir(this.aimDir);
            float targetPitch = pitchFromDir(this.aimDir);
            if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
               targetPitch = 89.5F;
            }

            this.anchor.m_146922_(approachDeg(this.anchor.m_146908_(), targetYaw, 18.0F));
            // RAIN_OF_TREASURES uses a larger pitch step than the other skills.
            this.anchor.m_146926_(approachDeg(this.anchor.m_146909_(), targetPitch, skill == GilgameshSkill.RAIN_OF_TREASURES ? 28.0F : 14.0F));
            GilgameshGateEntity gate = this.anchor;
            int portalStyle;
            switch (skill) {
               case GATE_SHOT:
                  portalStyle = 6;
                  break;
               case GATE_BARRAGE:
                  portalStyle = 4;
                  break;
               case CHAIN_VOLLEY:
                  portalStyle = 5;
                  break;
               case KINGS_ARSENAL:
                  portalStyle = 1;
                  break;
               case RAIN_OF_TREASURES:
                  portalStyle = 2;
                  break;
               case TREASURY_VOLLEY:
                  portalStyle = 7;
                  break;
               default:
                  portalStyle = 0;
            }

            gate.setPortalStyle(portalStyle);
            float baseScale;
            switch (skill) {
               case KINGS_ARSENAL:
                  baseScale = 1.35F;
                  break;
               case RAIN_OF_TREASURES:
                  baseScale = 1.25F;
                  break;
               case GATE_SHOT:
                  // Gate 0 of GATE_SHOT is larger and slower than the rest throughout: bigger
                  // scale, ring, depth, offset and longer timings.
                  baseScale = this.index == 0 ? 4.1F : 2.15F;
                  break;
               case TREASURY_VOLLEY:
                  baseScale = 0.62F;
                  break;
               default:
                  baseScale = 1.05F;
            }

            float scale = baseScale;
            float pulse = this.fireFlashTicks > 0 ? 0.04F * ((float)this.fireFlashTicks / 3.0F) : 0.0F;
            float open = this.openProfile(skill);
            // Shrinks from 1 to 0 over closeDurationTicks. Example, 6 ticks at closeTicks 3:
            // smoothStep(0.5) = 0.5.
            float close = this.closing ? smoothStep(Mth.m_14036_(1.0F - (float)this.closeTicks / (float)this.closeDurationTicks, 0.0F, 1.0F)) : 1.0F;
            float lifeScale = open * close;
            float prefireOpen = this.prefireProfile();
            float fireFlash = this.fireFlashTicks > 0 ? (float)this.fireFlashTicks / 3.0F : 0.0F;
            float recoilPulse = (float)Math.max(0.0, this.recoilBack * 2.2);
            float breathing = this.fireRecoveryTicks > 0 ? 0.06F * ((float)this.fireRecoveryTicks / (float)Math.max(1, this.recoveryTicksFor(skill))) : 0.0F;
            // Must run before pushAnimChannels, which reads animState for the fire pulse and
            // depth.
            this.updateAnimState(skill);
            // Floors the scale at 0.01 so the fully closed last tick never sets a zero or negative
            // scale.
            this.anchor.setPortalScale(Math.max(0.01F, (scale + pulse + prefireOpen * 0.12F - recoilPulse * 0.06F - breathing) * lifeScale));
            float baseIntensity = (0.92F + fireFlash * 0.35F + prefireOpen * 0.1F) * lifeScale;
            if (skill == GilgameshSkill.TREASURY_VOLLEY) {
               baseIntensity = Math.max(baseIntensity, 0.95F * lifeScale);
            }

            // TREASURY_VOLLEY gates never fall below 0.95 of lifeScale, even with no flash or
            // prefire.
            this.anchor.setPortalIntensity(baseIntensity);
            this.anchor.setPortalAperture(Mth.m_14036_(prefireOpen * 1.35F + fireFlash * 0.6F - recoilPulse * 0.1F + breathing * 0.25F, 0.0F, 1.45F));
            // pushAnimChannels reads the aperture back from the anchor, so it must come after
            // setPortalAperture.
            this.pushAnimChannels(skill, lifeScale, prefireOpen, fireFlash, recoilPulse, breathing);
            boolean lodHeavy = skill == GilgameshSkill.TREASURY_VOLLEY;
            // TREASURY_VOLLEY gates emit only every third tick, offset by index, so neighbouring
            // gates emit on different ticks.
            boolean emitThisTick = !lodHeavy || (this.index + castTick) % 3 == 0;
            if (!this.closing && emitThisTick) {
               this.level
                  .m_8767_(
                     ParticleTypes.f_123810_,
                     pos.f_82479_,
                     pos.f_82480_,
                     pos.f_82481_,
                     skill == GilgameshSkill.GATE_SHOT ? 3 : (lodHeavy ? 1 : 1),
                     skill == GilgameshSkill.GATE_SHOT ? 0.1 : (lodHeavy ? 0.02 : 0.03),
                     skill == GilgameshSkill.GATE_SHOT ? 0.1 : (lodHeavy ? 0.02 : 0.03),
                     skill == GilgameshSkill.GATE_SHOT ? 0.1 : (lodHeavy ? 0.02 : 0.03),
                     0.0
                  );
            } else {
               // This branch also runs on ticks where TREASURY_VOLLEY skips emission, not only
               // while closing. For that skill only every fourth gate adds these particles.
               if (!lodHeavy || this.index % 4 == 0) {
                  this.level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.02);
               }

               // closeTicks becomes 1 on the first tick after beginClosing, so this burst and
               // sound play once per close. Gates that are not closing have closeTicks 0 and never
               // reach it.
               if (this.closeTicks == 1) {
                  this.level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                  this.level.m_5594_(null, this.anchor.m_20183_(), SoundEvents.f_144050_, SoundSource.PLAYERS, 0.35F, 1.7F);
               }
            }

            // Ring dust goes out only on even cast ticks, and on TREASURY_VOLLEY only when this
            // gate emits.
            if ((castTick & 1) == 0 && emitThisTick) {
               float ringScale = skill == GilgameshSkill.RAIN_OF_TREASURES
                  ? 1.25F
                  : (skill == GilgameshSkill.KINGS_ARSENAL ? 1.35F : (skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 4.2F : 2.2F) : 1.0F));
               this.level
                  .m_8767_(
                     new DustParticleOptions(new Vector3f(0.98F, 0.83F, 0.2F), ringScale),
                     pos.f_82479_,
                     pos.f_82480_,
                     pos.f_82481_,
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 12 : 5) : (lodHeavy ? 1 : 2),
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 0.42 : 0.2) : (lodHeavy ? 0.04 : 0.1),
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 0.3 : 0.16) : (lodHeavy ? 0.04 : 0.1),
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 0.42 : 0.2) : (lodHeavy ? 0.04 : 0.1),
                     0.0
                  );
            }

            if (prefireOpen > 0.12F && (castTick & 1) == 0 && (!lodHeavy || this.index % 2 == 0)) {
               this.level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1 + (int)(prefireOpen * 2.0F), 0.12 + prefireOpen * 0.05, 0.1, 0.12 + prefireOpen * 0.05, 0.01);
            }

            // Discards only once the whole close duration has elapsed, on the tick where the close
            // factor reaches 0.
            if (this.closing && this.closeTicks >= this.closeDurationTicks) {
               this.discard();
            }
         }
      }

      private void beginClosing(GilgameshSkill skill) {
         // Calling this again while closing does not restart the timer.
         if (!this.closing) {
            this.closing = true;
            this.closeTicks = 0;
            this.closeDurationTicks = skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 16 : 10)
               : (skill == GilgameshSkill.KINGS_ARSENAL ? 9 : (skill == GilgameshSkill.RAIN_OF_TREASURES ? 8 : 6));
         }
      }

      private void primeFiring(GilgameshSkill skill, int delayRemaining, int localShot, Vec3 shotAimDir, ServerPlayer caster) {
         if (!this.closing && this.anchor.m_6084_()) {
            if (shotAimDir != null && shotAimDir.m_82556_() > 1.0E-4) {
               this.aimDir = shotAimDir.m_82541_();
            }

            int prefireLength;
            switch (skill) {
               case KINGS_ARSENAL:
                  prefireLength = 4;
                  break;
               case RAIN_OF_TREASURES:
                  prefireLength = 3;
                  break;
               case GATE_SHOT:
                  prefireLength = this.index == 0 && localShot == 0 ? 9 : 6;
                  break;
               case CHAIN_VOLLEY:
                  prefireLength = 3;
                  break;
               default:
                  prefireLength = 2;
            }

            this.prefireDurationTicks = prefireLength;
            // Max keeps an overlapping prime from cutting short a countdown already running. The
            // duration is still replaced, so the prefire profile is measured against the new
            // length.
            this.prefireTicks = Math.max(this.prefireTicks, this.prefireDurationTicks);
            this.emergeCueTicks = Math.max(this.emergeCueTicks, this.emergeCueDurationTicks(skill, delayRemaining));
            // The charge sound plays only for the first local shot or when two or fewer ticks
            // remain, so long delays do not stack sounds.
            if (delayRemaining <= 2 || localShot == 0) {
               this.level
                  .m_5594_(
                     null,
                     this.anchor.m_20183_(),
                     skill == GilgameshSkill.KINGS_ARSENAL ? SoundEvents.f_11739_ : SoundEvents.f_144054_,
                     SoundSource.PLAYERS,
                     skill == GilgameshSkill.KINGS_ARSENAL ? 0.16F : 0.12F,
                     skill == GilgameshSkill.RAIN_OF_TREASURES ? 1.65F : 1.35F
                  );
               if (caster != null && this.isOccludedFrom(caster)) {
                  this.level
                     .m_5594_(
                        null, this.anchor.m_20183_(), SoundEvents.f_144242_, SoundSource.PLAYERS, 0.08F, 0.75F
                     );
               }
            }
         }
      }

      private void onFired(GilgameshSkill skill, int waveIndex) {
         // Uses the current aim and no caster, so occlusion damping and the spatial pitch bias are
         // skipped.
         this.onFired(skill, waveIndex, this.aimDir, null);
      }

      private void onFired(GilgameshSkill skill, int waveIndex, Vec3 shotAimDir, ServerPlayer caster) {
         if (!this.closing && this.anchor.m_6084_()) {
            if (shotAimDir != null && shotAimDir.m_82556_() > 1.0E-4) {
               this.aimDir = shotAimDir.m_82541_();
            }

            this.fireFlashTicks = Math.max(this.fireFlashTicks, 3);
            // Clearing prefire and emerge lets updateAnimState move straight to RELEASE.
            this.prefireTicks = 0;
            this.emergeCueTicks = 0;
            this.recoilTicks = skill == GilgameshSkill.KINGS_ARSENAL ? 4 : (skill == GilgameshSkill.GATE_SHOT && this.index == 0 ? 6 : 3);
            // Max keeps a repeated shot from lessening an ongoing recoil. Velocity is subtracted,
            // so rapid shots add up.
            this.recoilBack = Math.max(
               this.recoilBack,
               skill == GilgameshSkill.GATE_SHOT
                  ? (this.index == 0 ? 0.52 : 0.24)
                  : (skill == GilgameshSkill.KINGS_ARSENAL ? 0.18 : (skill == GilgameshSkill.RAIN_OF_TREASURES ? 0.12 : 0.1))
            );
            this.recoilVel -= skill == GilgameshSkill.GATE_SHOT
               ? (this.index == 0 ? 0.075 : 0.04)
               : (skill == GilgameshSkill.KINGS_ARSENAL ? 0.03 : 0.018);
            this.fireRecoveryTicks = Math.max(
               this.fireRecoveryTicks, skill == GilgameshSkill.GATE_SHOT && this.index == 0 ? 10 : this.recoveryTicksFor(skill)
            );
            this.level
               .m_8767_(
                  ParticleTypes.f_123747_, this.anchor.m_20185_(), this.anchor.m_20186_(), this.anchor.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0
               );
            boolean occluded = caster != null && this.isOccludedFrom(caster);
            float pitch = localGateShotPitch(skill, waveIndex, this.index) + (caster != null ? this.spatialPitchBias(caster) : 0.0F);
            this.level
               .m_5594_(
                  null,
                  this.anchor.m_20183_(),
                  localGateShotSound(skill),
                  SoundSource.PLAYERS,
                  occluded ? localGateShotVolume(skill) * 0.55F : localGateShotVolume(skill),
                  occluded ? pitch * 0.88F : pitch
               );
            if (occluded) {
               this.level
                  .m_5594_(null, this.anchor.m_20183_(), SoundEvents.f_11669_, SoundSource.PLAYERS, 0.05F, 1.65F);
            }

            // Alternating by wave plus index, only every other gate and wave adds this layer.
            if ((waveIndex + this.index) % 2 == 0) {
               this.level
                  .m_5594_(
                     null,
                     this.anchor.m_20183_(),
                     skill == GilgameshSkill.KINGS_ARSENAL ? SoundEvents.f_12558_ : SoundEvents.f_144243_,
                     SoundSource.PLAYERS,
                     0.15F,
                     skill == GilgameshSkill.KINGS_ARSENAL ? 0.88F : 1.55F
                  );
            }
         }
      }

      private boolean isFinished() {
         return !this.anchor.m_6084_();
      }

      private void updateAnimState(GilgameshSkill skill) {
         // Priority order: closing, then release, emerge, pre-fire, recover, spawn-open, idle. A
         // gate that is closing never shows release even mid-flash. animStateTicks restarts at 0
         // on every change.
         GilgameshPortalSkillSystem.GateVisual.GateAnimState next;
         if (this.closing) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.CLOSING;
         } else if (this.fireFlashTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.RELEASE;
         } else if (this.emergeCueTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.EMERGE;
         } else if (this.prefireTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.PRE_FIRE;
         } else if (this.fireRecoveryTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.RECOVER;
         } else if (this.ageTicks < this.spawnOpenStateTicks(skill)) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.SPAWN_OPEN;
         } else {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.IDLE;
         }

         if (next != this.animState) {
            this.animState = next;
            this.animStateTicks = 0;
         } else {
            this.animStateTicks++;
         }
      }

      private void pushAnimChannels(GilgameshSkill skill, float lifeScale, float prefireOpen, float fireFlash, float recoilPulse, float breathing) {
         if (this.anchor.m_6084_()) {
            float aperture = this.anchor.getPortalAperture();
            float openProgress = Mth.m_14036_(lifeScale, 0.0F, 1.15F);
            // Dividing by 1.45 maps the aperture's upper clamp to 1 before the prefire and flash
            // terms are added.
            float irisOpen = Mth.m_14036_(Math.max(aperture / 1.45F, prefireOpen * 0.85F) + fireFlash * 0.1F, 0.0F, 1.25F);
            float firePulse = Mth.m_14036_(fireFlash + (this.animState == GilgameshPortalSkillSystem.GateVisual.GateAnimState.RELEASE ? 0.35F : 0.0F) + recoilPulse * 0.08F, 0.0F, 1.5F);
            float depthBase;
            switch (skill) {
               case KINGS_ARSENAL:
                  depthBase = 0.68F;
                  break;
               case RAIN_OF_TREASURES:
                  depthBase = 0.42F;
                  break;
               case GATE_SHOT:
                  depthBase = this.index == 0 ? 1.45F : 0.95F;
                  break;
               default:
                  depthBase = 0.5F;
            }

            float depth = depthBase + irisOpen * 0.35F + (this.animState == GilgameshPortalSkillSystem.GateVisual.GateAnimState.EMERGE ? 0.12F : 0.0F) + breathing * 0.9F;
            if (this.animState == GilgameshPortalSkillSystem.GateVisual.GateAnimState.CLOSING) {
               depth *= 0.85F;
            }

            this.anchor.setPortalOpenProgress(openProgress);
            this.anchor.setPortalIrisOpen(irisOpen);
            this.anchor.setPortalFirePulse(firePulse);
            this.anchor.setPortalDepth(Mth.m_14036_(depth, 0.0F, 2.0F));
            this.anchor.setPortalAnimState(this.animState.id);
         }
      }

      private int spawnOpenStateTicks(GilgameshSkill skill) {
         int ticks;
         switch (skill) {
            case KINGS_ARSENAL:
               ticks = 6;
               break;
            case RAIN_OF_TREASURES:
               ticks = 5;
               break;
            case GATE_SHOT:
               ticks = this.index == 0 ? 12 : 8;
               break;
            default:
               ticks = 4;
         }

         return ticks;
      }

      private boolean canAcceptFire(GilgameshSkill skill) {
         if (!this.closing && this.anchor.m_6084_()) {
            // Fires only after the gate has been open minOpenTicksFor, its recovery has run out
            // and its flash is down to at most 1 tick. Closing or finished gates never accept
            // fire.
            return this.ageTicks < this.minOpenTicksFor(skill) ? false : this.fireRecoveryTicks <= 0 && this.fireFlashTicks <= 1;
         } else {
            return false;
         }
      }

      private Vec3 launchPoint(Vec3 fallbackCenter, GilgameshSkill skill) {
         // Once the anchor is gone, the caller's fallback center is used. A degenerate aim falls
         // back to +Z.
         Vec3 center = this.anchor.m_6084_() ? this.anchor.m_20182_() : fallbackCenter;
         Vec3 dir = this.aimDir != null && this.aimDir.m_82556_() > 1.0E-4 ? this.aimDir.m_82541_() : new Vec3(0.0, 0.0, 1.0);
         double forwardOffset;
         switch (skill) {
            case KINGS_ARSENAL:
               forwardOffset = 0.2;
               break;
            case RAIN_OF_TREASURES:
               forwardOffset = 0.08;
               break;
            case GATE_SHOT:
               forwardOffset = this.index == 0 ? 0.6 : 0.22;
               break;
            case CHAIN_VOLLEY:
               forwardOffset = 0.15;
               break;
            case GATE_BARRAGE:
               forwardOffset = 0.12;
               break;
            default:
               forwardOffset = 0.1;
         }

         double forward = forwardOffset;
         return center.m_82549_(dir.m_82490_(forward));
      }

      private int minOpenTicksFor(GilgameshSkill skill) {
         int ticks;
         switch (skill) {
            case KINGS_ARSENAL:
               ticks = 5;
               break;
            case RAIN_OF_TREASURES:
               ticks = 4;
               break;
            case GATE_SHOT:
               ticks = this.index == 0 ? 8 : 5;
               break;
            default:
               ticks = 3;
         }

         return ticks;
      }

      private int recoveryTicksFor(GilgameshSkill skill) {
         int ticks;
         switch (skill) {
            case KINGS_ARSENAL:
               ticks = 4;
               break;
            case RAIN_OF_TREASURES:
               ticks = 3;
               break;
            case GATE_SHOT:
               ticks = this.index == 0 ? 8 : 5;
               break;
            case CHAIN_VOLLEY:
               ticks = 3;
               break;
            case GATE_BARRAGE:
               ticks = 2;
               break;
            default:
               ticks = 2;
         }

         return ticks;
      }

      private int emergeCueDurationTicks(GilgameshSkill skill, int delayRemaining) {
         int cueTicks;
         switch (skill) {
            case KINGS_ARSENAL:
               cueTicks = 2;
               break;
            case RAIN_OF_TREASURES:
               cueTicks = 2;
               break;
            case GATE_SHOT:
               cueTicks = this.index == 0 ? 4 : 2;
               break;
            default:
               cueTicks = 1;
         }

         int base = cueTicks;
         // Clamped to between 1 and the skill's base, and never longer than delayRemaining.
         // Example, GATE_SHOT gate 0 (base 4): delay 2 gives 2, delay 0 gives 1.
         return Math.max(1, Math.min(base, Math.max(1, delayRemaining)));
      }

      private float openProfile(GilgameshSkill skill) {
         float baseDuration;
         switch (skill) {
            case KINGS_ARSENAL:
               baseDuration = 7.0F;
               break;
            case RAIN_OF_TREASURES:
               baseDuration = 6.0F;
               break;
            case GATE_SHOT:
               baseDuration = this.index == 0 ? 14.0F : 8.5F;
               break;
            default:
               baseDuration = 5.0F;
         }

         float duration = baseDuration;
         float progress = Mth.m_14036_((float)this.ageTicks / duration, 0.0F, 1.0F);
         float eased = smoothStep(progress);
         // Adds a small bulge that peaks mid-open and is 0 at both ends, so the result is 0 at age
         // 0 and exactly 1 once open. Example, GATE_SHOT gate 0 (14 ticks) at age 7: eased 0.5,
         // overshoot 1.055, result 0.5275.
         float overshoot = 1.0F + (1.0F - eased) * eased * 0.22F;
         return eased * overshoot;
      }

      private float prefireProfile() {
         if (this.prefireTicks > 0 && this.prefireDurationTicks > 0) {
            // Phase runs from 0 to just under 1 as prefireTicks counts down. It rises linearly to
            // 1 by phase 0.75 and falls only after that. Example, duration 4: ticks 3, 2, 1 give
            // 0.33, 0.67, 1. With duration 9 and 1 tick left, phase is 0.889 and the fall gives
            // 0.444.
            float phase = 1.0F - (float)this.prefireTicks / (float)Math.max(1, this.prefireDurationTicks);
            float rise = phase < 0.75F ? phase / 0.75F : 1.0F;
            float fall = phase > 0.75F ? 1.0F - (phase - 0.75F) / 0.25F : 1.0F;
            return Mth.m_14036_(rise * Math.max(0.0F, fall), 0.0F, 1.0F);
         } else {
            return 0.0F;
         }
      }

      private static float smoothStep(float x) {
         return x * x * (3.0F - 2.0F * x);
      }

      private static float yawFromDir(Vec3 dir) {
         return (float)(Mth.m_14136_(dir.f_82481_, dir.f_82479_) * 57.29577951308232) - 90.0F;
      }

      private static enum GateAnimState {
         SPAWN_OPEN(0),
         IDLE(1),
         PRE_FIRE(2),
         EMERGE(3),
         RELEASE(4),
         RECOVER(5),
         CLOSING(6);

         /**
          * This id, not the ordinal, is passed to setPortalAnimState, so reordering constants does
          * not change it but renumbering does.
          */
         private final int id;

         private GateAnimState(int id) {
            this.id = id;
         }
      }
   }
}
