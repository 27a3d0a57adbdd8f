package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.entity.GilgameshGateEntity;
import com.fensafen.jujutsucraftaddon.entity.GilgameshWeaponProjectileEntity;
import com.fensafen.jujutsucraftaddon.entity.TechniqueBossCasterBridge;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
	private record WeaponSpec(
			double speed,
			int maxLifeTicks,
			float damage,
			float splashDamage,
			double splashRange,
			float blastRadius,
			double hitRadius,
			boolean pierce,
			int maxPierceTargets,
			double homingStrength,
			double knockback,
			double yBoost,
			float spin,
			ParticleOptions trailParticle,
			int trailCount) {}
	private enum WeaponArchetype {
		SWORD,
		SPEAR,
		AXE,
		HEAVY_BLADE
	}

	private static final class GateVisual {
		private final ServerLevel level;
		private final GilgameshGateEntity anchor;

		private enum GateAnimState {
			SPAWN_OPEN(0),
			IDLE(1),
			PRE_FIRE(2),
			EMERGE(3),
			RELEASE(4),
			RECOVER(5),
			CLOSING(6);

			private final int id;

			GateAnimState(int id) {
				this.id = id;
			}
		}

		private void discard() {
			if (anchor.m_6084_()) {
				anchor.m_146870_();
			}
		}

		/**
		 * Any collider block between a point just above the gate and the caster's eyes counts as
		 * occlusion. Fluids are ignored.
		 */
		private boolean isOccludedFrom(ServerPlayer caster) {
			Vec3 start = anchor.m_20182_().m_82520_(0.0D, 0.05D, 0.0D);
			Vec3 end = caster.m_146892_();
			BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, anchor));
			return hit.m_6662_() != HitResult.Type.MISS;
		}

		/**
		 * Returns a pitch bias in the range of plus or minus 0.08, based on how far the gate sits
		 * to the caster's side. It returns 0 when looking straight up or down, or when the gate is
		 * at the eye.
		 */
		private float spatialPitchBias(ServerPlayer caster) {
			Vec3 look = caster.m_20154_();
			Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
			if (right.m_82556_() < 0.0001D) {
				return 0.0F;
			}
			right = right.m_82541_();
			Vec3 rel = anchor.m_20182_().m_82546_(caster.m_146892_());
			if (rel.m_82556_() < 0.0001D) {
				return 0.0F;
			}
			double side = Mth.m_14008_(rel.m_82541_().m_82526_(right), -1.0D, 1.0D);
			return (float) (side * 0.08D);
		}

		/**
		 * Wrapping takes the short way around. From 170 toward -170, the difference wraps to +20,
		 * so the angle moves up past 180.
		 */
		private static float approachDeg(float current, float target, float maxDelta) {
			return current + Mth.m_14036_(Mth.m_14177_(target - current), -maxDelta, maxDelta);
		}

		/**
		 * Minecraft pitch is positive when facing down, hence the negation.
		 */
		private static float pitchFromDir(Vec3 dir) {
			double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
			return (float) -(Mth.m_14136_(dir.f_82480_, h) * (180.0D / Math.PI));
		}

		private static SoundEvent localGateShotSound(GilgameshSkill skill) {
			return switch (skill) {
				case GATE_SHOT -> SoundEvents.f_11847_;
				case KINGS_ARSENAL -> SoundEvents.f_12558_;
				case RAIN_OF_TREASURES -> SoundEvents.f_12520_;
				case CHAIN_VOLLEY -> SoundEvents.f_11846_;
				default -> SoundEvents.f_11705_;
			};
		}

		private static float localGateShotVolume(GilgameshSkill skill) {
			return switch (skill) {
				case KINGS_ARSENAL -> 0.22F;
				default -> 0.16F;
			};
		}

		private static float localGateShotPitch(GilgameshSkill skill, int waveIndex, int gateIndex) {
			// The pitch offset cycles through 0, 0.04 and 0.08 so neighbouring gates do not sound
			// identical.
			float mod = ((waveIndex + gateIndex) % 3) * 0.04F;
			return switch (skill) {
				case GATE_SHOT -> 1.26F + mod;
				case KINGS_ARSENAL -> 0.82F + mod;
				case RAIN_OF_TREASURES -> 1.18F + mod;
				case CHAIN_VOLLEY -> 1.02F + mod;
				default -> 1.0F + mod;
			};
		}
	}

	/**
	 * Drives one fired weapon on the server, moving its visual entity by hand. It first eases out
	 * of the gate without moving under its own velocity, then flies, hits and leaves a remnant.
	 * Once finished, every later tick does nothing.
	 */
	private static final class ActiveWeaponProjectile {
		private final ServerLevel level;
		private final UUID casterId;
		private final long castInstanceId;
		private final UUID initialTargetId;
		private final GilgameshWeaponProjectileEntity visual;
		private final WeaponSpec spec;
		private final WeaponArchetype archetype;
		private final GilgameshSkill sourceSkill;
		private final Vec3 emergeStart;
		private final Vec3 emergeRelease;
		private final Vec3 launchDir;
		private final int emergeDurationTicks;
		private final Set<UUID> hitTargets = new HashSet<>();
		private final float baseVisualScale;
		private final boolean signatureDrop;
		private Vec3 velocity;
		private float visualRoll;
		private int age;
		private boolean finished;

		private ActiveWeaponProjectile(
				ServerLevel level,
				UUID casterId,
				long castInstanceId,
				UUID initialTargetId,
				GilgameshWeaponProjectileEntity visual,
				Vec3 velocity,
				WeaponSpec spec,
				WeaponArchetype archetype,
				GilgameshSkill sourceSkill,
				Vec3 emergeStart,
				Vec3 emergeRelease,
				Vec3 launchDir,
				int emergeDurationTicks,
				boolean signatureDrop) {
			this.level = level;
			this.casterId = casterId;
			this.castInstanceId = castInstanceId;
			this.initialTargetId = initialTargetId;
			this.visual = visual;
			this.velocity = velocity;
			this.spec = spec;
			this.archetype = archetype;
			this.sourceSkill = sourceSkill;
			this.emergeStart = emergeStart;
			this.emergeRelease = emergeRelease;
			// A zero-length direction would break normalisation, so it falls back to +Z.
			this.launchDir = launchDir.m_82556_() > 0.0001D ? launchDir.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
			// A negative duration is clamped to zero. Age is at least 1 when checked, so the
			// emergence branch is then skipped entirely.
			this.emergeDurationTicks = Math.max(0, emergeDurationTicks);
			this.signatureDrop = signatureDrop;
			this.baseVisualScale = weaponProjectileBaseScaleFor(sourceSkill, archetype, signatureDrop);
			this.visualRoll = sourceSkill == GilgameshSkill.CHAIN_VOLLEY ? 24.0F : signatureDrop ? -8.0F : 0.0F;
		}

		private void tick() {
			if (finished) {
				return;
			}
			age++;
			// The lifetime counts emergence ticks too, so a long emergence shortens the flight.
			if (!visual.m_6084_() || age > spec.maxLifeTicks) {
				discard();
				return;
			}
			ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(level, casterId);
			// The projectile ends if its caster is gone, dead or in another level, since damage
			// and splash are credited to the caster.
			if (caster == null || !caster.m_6084_() || caster.m_9236_() != level) {
				discard();
				return;
			}
			visual.m_20242_(true);
			visual.m_20331_(true);
			visual.setProjectileStyle(weaponProjectileVisualStyleFor(sourceSkill, signatureDrop));
			if (age <= emergeDurationTicks) {
				// Clamping the divisor to 1 avoids a division by zero.
				float p = (float) age / Math.max(1, emergeDurationTicks);
				float emergeP = Mth.m_14036_(p, 0.0F, 1.0F);
				// Worked number: emergeP 0.8 maps to 0.48 + (0.25 / 0.45) * 0.52, about 0.77.
				if (signatureDrop) {
					// Slow first stretch of the emergence, then a faster final push out of the gate
					emergeP = emergeP < 0.55F
							? (emergeP / 0.55F) * 0.48F
							: 0.48F + ((emergeP - 0.55F) / 0.45F) * 0.52F;
				}
				float s = smoothStep(Mth.m_14036_(emergeP, 0.0F, 1.0F));
				Vec3 pos = emergeStart.m_165921_(emergeRelease, s);
				visual.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
				// Motion stays zero while the position is set directly each tick. The flight
				// velocity is handed over only on the release tick below.
				visual.m_20256_(Vec3.f_82478_);
				visual.m_146922_(yawFromDir(launchDir));
				visual.m_146926_(pitchFromDir(launchDir));
				visual.setProjectileScale(baseVisualScale * (signatureDrop ? (0.54F + 0.46F * s) : (0.65F + 0.35F * s)));
				visual.setTrailIntensity(signatureDrop ? (0.10F + p * 0.28F) : (0.08F + p * 0.14F));
				visual.setFlashPulse(signatureDrop ? (0.12F + p * 0.32F) : (0.08F + p * 0.18F));
				visualRoll += (signatureDrop ? 6.0F : sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 22.0F : 12.0F) * p;
				visual.setProjectileRoll(visualRoll);
				// Particles are sent only on even ticks, to halve the packet load.
				if ((age & 1) == 0) {
					level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
							1 + (int) (p * 2.0F), 0.03D, 0.03D, 0.03D, 0.01D);
					level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.18F), (signatureDrop ? 1.25F : 0.85F) + p * (signatureDrop ? 0.70F : 0.35F)),
							pos.f_82479_, pos.f_82480_, pos.f_82481_, signatureDrop ? 6 : 2, signatureDrop ? 0.08D : 0.02D, signatureDrop ? 0.06D : 0.02D, signatureDrop ? 0.08D : 0.02D, 0.0D);
					if (signatureDrop) {
						level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.10D, 0.06D, 0.10D, 0.04D);
					}
				}
				// This runs exactly once, on the last emergence tick.
				if (age == emergeDurationTicks) {
					level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
					level.m_5594_(null, visual.m_20183_(), releaseSoundFor(sourceSkill), SoundSource.PLAYERS, releaseSoundVolume(sourceSkill), releaseSoundPitch(sourceSkill));
					if (signatureDrop) {
						level.m_5594_(null, visual.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.28F, 0.72F);
					}
					visual.setFlashPulse(signatureDrop ? 1.80F : 1.25F);
					visual.setTrailIntensity(signatureDrop ? 1.45F : Math.min(1.25F, 0.45F + spec.trailCount * 0.10F));
					visual.m_20256_(velocity);
				}
				// Nothing moves by velocity or deals damage during emergence.
				return;
			}
			Vec3 current = visual.m_20182_();
			if (signatureDrop) {
				// Signature drops lose 1.5% horizontal speed and fall 0.055 per tick. Speed is
				// capped at 1.35x spec speed, so speed 2.0 caps at 2.7. Squared lengths are
				// compared to avoid a square root.
				velocity = new Vec3(velocity.f_82479_ * 0.985D, velocity.f_82480_ - 0.055D, velocity.f_82481_ * 0.985D);
				double maxSpeed = spec.speed * 1.35D;
				if (velocity.m_82556_() > maxSpeed * maxSpeed) {
					velocity = velocity.m_82541_().m_82490_(maxSpeed);
				}
			}
			if (spec.homingStrength > 0.0D) {
				LivingEntity target = resolveTarget(caster);
				if (target != null && target.m_6084_()) {
					// This aims at the bounding-box centre, raised by a tenth of the target's
					// height.
					Vec3 targetPos = target.m_20191_().m_82399_().m_82520_(0.0D, target.m_20206_() * 0.1D, 0.0D);
					Vec3 desired = targetPos.m_82546_(current);
					if (desired.m_82556_() > 0.0001D) {
						Vec3 desiredVel = desired.m_82541_().m_82490_(spec.speed);
						// Strength is capped at 0.95 so some of the current heading always
						// remains. The blend is then rescaled to spec speed, so homing also
						// overrides the drop's gravity-driven speed. With h = 0.3 the new heading
						// is 70% current and 30% toward the target.
						double h = Mth.m_14008_(spec.homingStrength, 0.0D, 0.95D);
						velocity = velocity.m_82490_(1.0D - h).m_82549_(desiredVel.m_82490_(h)).m_82541_().m_82490_(spec.speed);
					}
				}
			}
			Vec3 next = current.m_82549_(velocity);
			// A block ray-cast clamps the step to the hit point, so fast weapons cannot pass
			// through walls.
			BlockHitResult clip = level.m_45547_(new ClipContext(current, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, visual));
			if (clip.m_6662_() != HitResult.Type.MISS) {
				next = clip.m_82450_();
			}
			visual.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
			visual.m_20256_(velocity);
			visual.m_146922_(yawFromDir(velocity));
			visual.m_146926_(pitchFromDir(velocity));
			visualRoll += spec.spin * (signatureDrop ? 0.22F : (archetype == WeaponArchetype.SPEAR ? 0.75F : 1.0F));
			visual.setProjectileRoll(visualRoll);
			// Worked number: a normal shot fades from 0.80 to 0 ten ticks after release. A
			// signature drop fades from 1.15 over 23 ticks.
			float flashDecay = Math.max(0.0F, (signatureDrop ? 1.15F : 0.80F) - (age - emergeDurationTicks) * (signatureDrop ? 0.05F : 0.08F));
			visual.setFlashPulse(flashDecay);
			visual.setTrailIntensity(Mth.m_14036_((signatureDrop ? 0.75F : 0.35F) + spec.trailCount * (signatureDrop ? 0.10F : 0.08F)
					+ (sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 0.18F : 0.0F), 0.22F, signatureDrop ? 1.50F : 1.25F));
			visual.setProjectileScale(baseVisualScale * ((signatureDrop ? 1.08F : 1.0F) + flashDecay * (signatureDrop ? 0.12F : 0.05F)));
			if ((age & 1) == 0) {
				level.m_8767_(spec.trailParticle, next.f_82479_, next.f_82480_, next.f_82481_,
						spec.trailCount, 0.08D, 0.08D, 0.08D, 0.01D);
				level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.16F), signatureDrop ? 1.35F : (sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 0.9F : 0.72F)),
						next.f_82479_, next.f_82480_, next.f_82481_, (signatureDrop ? 4 : 1) + (sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 1 : 0), signatureDrop ? 0.10D : 0.03D, signatureDrop ? 0.08D : 0.03D, signatureDrop ? 0.10D : 0.03D, 0.0D);
				if (signatureDrop) {
					level.m_8767_(ParticleTypes.f_123744_, next.f_82479_, next.f_82480_, next.f_82481_, 4, 0.06D, 0.06D, 0.06D, 0.015D);
				}
			}
			// A block hit ends the tick before any entity scan, so entities at that point are only
			// caught by splash.
			if (clip.m_6662_() != HitResult.Type.MISS) {
				impact(caster, null, next, true);
				return;
			}
			// The box is a point grown by hitRadius plus 0.16 on every side.
			AABB hitBox = new AABB(next.f_82479_, next.f_82480_, next.f_82481_, next.f_82479_, next.f_82480_, next.f_82481_).m_82400_(spec.hitRadius + 0.16D);
			for (LivingEntity living : level.m_6443_(LivingEntity.class, hitBox, entity -> entity != caster)) {
				// The validity check runs first, so non-enemies are never recorded. Set.add fails
				// for repeats, so each entity is struck at most once per projectile.
				if (!CustomTechniqueScaffoldSupport.isValidEnemy(caster, living) || !hitTargets.add(living.m_20148_())) {
					continue;
				}
				boolean hit = CustomTechniqueScaffoldSupport.hurtWithFallback(caster, living, spec.damage);
				if (hit) {
					if (spec.knockback > 0.0D || spec.yBoost > 0.0D) {
						CustomTechniqueScaffoldSupport.knockbackFrom(caster, living, spec.knockback, spec.yBoost);
					}
					level.m_8767_(ParticleTypes.f_123797_, living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.5D, living.m_20189_(), 10, 0.20D, 0.25D, 0.20D, 0.05D);
					impact(caster, living, living.m_20191_().m_82399_(), false);
				} else if (!spec.pierce) {
					impact(caster, null, living.m_20191_().m_82399_(), false);
				}
				if (!spec.pierce) {
					return;
				}
				// Recorded targets include failed hits. With maxPierceTargets 3, the weapon ends
				// right after the fourth target is processed.
				if (hitTargets.size() > spec.maxPierceTargets) {
					discard();
					return;
				}
			}
		}

		/**
		 * This resolves a hit: explosion or puff, effects, splash, sound, remnant, then discard.
		 * It may run from tick only once, because discard follows.
		 */
		private void impact(ServerPlayer caster, LivingEntity primary, Vec3 pos, boolean blockHit) {
			if (spec.blastRadius > 0.0F) {
				level.m_254849_(caster, pos.f_82479_, pos.f_82480_, pos.f_82481_, spec.blastRadius, blockExplosionInteraction());
			} else {
				level.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.05D, 0.05D, 0.05D, 0.01D);
			}
			level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.18F), sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 1.6F : 1.2F),
					pos.f_82479_, pos.f_82480_, pos.f_82481_, sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 16 : 10, 0.22D, 0.18D, 0.22D, 0.01D);
			if (sourceSkill == GilgameshSkill.CHAIN_VOLLEY) {
				level.m_8767_(ParticleTypes.f_123766_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.10D, 0.05D, 0.10D, 0.0D);
			} else if (sourceSkill == GilgameshSkill.GATE_SHOT || sourceSkill == GilgameshSkill.KINGS_ARSENAL) {
				level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
			if (!blockHit && (sourceSkill == GilgameshSkill.GATE_SHOT || sourceSkill == GilgameshSkill.KINGS_ARSENAL)) {
				level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 14, 0.20D, 0.20D, 0.20D, 0.08D);
			}
			if (signatureDrop) {
				level.m_8767_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 0.05D, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.14F), 2.0F), pos.f_82479_, pos.f_82480_ + 0.05D, pos.f_82481_, 24, 0.65D, 0.12D, 0.65D, 0.02D);
				level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_ + 0.05D, pos.f_82481_, 16, 0.35D, 0.10D, 0.35D, 0.04D);
			}
			if (spec.splashDamage > 0.0F) {
				for (LivingEntity nearby : CustomTechniqueScaffoldSupport.livingAroundPoint(caster, pos, spec.splashRange)) {
					// The primary target is skipped so it is not hurt twice. On block hits the
					// primary is null, so everything in range takes splash.
					if (nearby == primary) {
						continue;
					}
					CustomTechniqueScaffoldSupport.hurtWithFallback(caster, nearby, spec.splashDamage);
					// Splash knockback is 55% of the direct values.
					double splashKnockback = spec.knockback * 0.55D;
					double splashYBoost = spec.yBoost * 0.55D;
					if (splashKnockback > 0.0D || splashYBoost > 0.0D) {
						CustomTechniqueScaffoldSupport.knockbackFrom(caster, nearby, splashKnockback, splashYBoost);
					}
				}
			}
			level.m_5594_(null, visual.m_20183_(), blockHit ? SoundEvents.f_11668_ : impactSoundFor(archetype), SoundSource.PLAYERS,
					impactVolumeFor(sourceSkill, archetype), impactPitchFor(sourceSkill, archetype));
			if (!blockHit && (sourceSkill == GilgameshSkill.GATE_SHOT || sourceSkill == GilgameshSkill.KINGS_ARSENAL)) {
				level.m_5594_(null, visual.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.18F,
						sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 0.72F : 0.94F);
			}
			if (signatureDrop) {
				level.m_5594_(null, visual.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.35F, 0.62F);
				applySignatureGroundDestruction(level, caster, pos);
			}
			// The item is copied before discard removes the visual entity.
			spawnEmbeddedWeaponRemnant(level, casterId, castInstanceId, visual.getVisualItem().m_41777_(), pos, velocity, sourceSkill, archetype, blockHit, signatureDrop);
			discard();
		}

		/**
		 * A locked target is used while it stays alive and a valid enemy. Otherwise the look
		 * target is re-resolved every tick, so homing can switch targets.
		 */
		private LivingEntity resolveTarget(ServerPlayer caster) {
			if (initialTargetId != null) {
				Entity locked = level.m_8791_(initialTargetId);
				if (locked instanceof LivingEntity living && CustomTechniqueScaffoldSupport.isValidEnemy(caster, living)) {
					return living;
				}
			}
			return CustomTechniqueScaffoldSupport.findLookTarget(caster, 36.0D, 2.6D);
		}

		/**
		 * This is idempotent. The entity is removed once, and only if still alive.
		 */
		private void discard() {
			if (!finished) {
				finished = true;
				if (visual.m_6084_()) {
					visual.m_146870_();
				}
			}
		}

		private boolean isFinished() {
			return finished;
		}

		private boolean belongsTo(UUID playerId) {
			return casterId.equals(playerId);
		}

		/**
		 * The level is compared by identity, so the same cast id in another level does not match.
		 */
		private boolean belongsToCast(ServerLevel level, long castInstanceId) {
			return this.level == level && this.castInstanceId == castInstanceId;
		}

		/**
		 * This computes 3t² - 2t³: 0.25 maps to about 0.156, and 0.5 to 0.5. The slope is flat at
		 * both ends.
		 */
		private static float smoothStep(float t) {
			return t * t * (3.0F - 2.0F * t);
		}
	}

}
