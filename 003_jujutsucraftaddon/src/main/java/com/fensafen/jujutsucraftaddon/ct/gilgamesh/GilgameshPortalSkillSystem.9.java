package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.entity.GilgameshWeaponProjectileEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;
import com.fensafen.jujutsucraftaddon.procedures.ZTargetSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
	private static final List<ActiveWeaponProjectile> ACTIVE_WEAPONS = new ArrayList<>();

	/**
	 * Per-shot state that moves through PRIME, EMERGE, RELEASE and then ACTIVE_FLIGHT, counting
	 * its delay down in ticks.
	 */
	private static final class PendingShot {
		private int delayTicks;
		private final Vec3 portalPos;
		private final UUID targetId;
		private final int waveIndex;
		private final int portalIndex;
		private final int localShot;
		private final boolean hardLock;
		private PendingShotPhase phase = PendingShotPhase.PRIME;
		private boolean prefireTriggered;
		private Vec3 cachedAimDir;
		private ActiveWeaponProjectile activeProjectile;

		private PendingShot(int delayTicks, Vec3 portalPos, UUID targetId, int waveIndex, int portalIndex,
				int localShot, boolean hardLock) {
			// The delay is kept at a minimum of 1, so every shot spends at least one tick queued
			// before release.
			this.delayTicks = Math.max(1, delayTicks);
			this.portalPos = portalPos;
			this.targetId = targetId;
			this.waveIndex = waveIndex;
			this.portalIndex = portalIndex;
			this.localShot = localShot;
			this.hardLock = hardLock;
		}

		/**
		 * PRIME, EMERGE and RELEASE all count as queued; only ACTIVE_FLIGHT does not.
		 */
		private boolean isQueued() {
			return this.phase != PendingShotPhase.ACTIVE_FLIGHT;
		}
	}

	private enum PendingShotPhase {
		PRIME,
		EMERGE,
		RELEASE,
		ACTIVE_FLIGHT
	}

	private record WeaponSpec(double speed, int maxLifeTicks, float damage, float splashDamage, double splashRange,
			float blastRadius, double hitRadius, boolean pierce, int maxPierceTargets, double homingStrength,
			double knockback, double yBoost, float spin, ParticleOptions trailParticle, int trailCount) {
	}

	private enum WeaponArchetype {
		SWORD,
		SPEAR,
		AXE,
		HEAVY_BLADE
	}

	/**
	 * One cast of one skill by one caster: it owns its gates and its queue of pending shots, and
	 * ticks both.
	 */
	private static final class ActivePortalCast {
		private final ServerLevel level;
		private final UUID casterId;
		private final long castInstanceId;
		private final GilgameshSkill skill;
		private final List<GateVisual> gates = new ArrayList<>();
		private final List<PendingShot> pendingShots = new ArrayList<>();
		private boolean domainPulse;
		private int tick;
		private boolean finished;

		private ActiveWeaponProjectile spawnWeaponFromPortal(ServerPlayer caster, Vec3 portal, Vec3 forcedLaunchDir,
				LivingEntity focus, int waveIndex, int portalIndex, int localShot, boolean hardLock) {
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 aimPoint = aimPointFor(caster, portal, focus);
			Vec3 cachedAim = gateAimPoint(portalIndex);
			// A cached gate aim overrides the focus-based aim point only for GATE_SHOT,
			// RAIN_OF_TREASURES or a domain pulse.
			if (cachedAim != null && (skill == GilgameshSkill.GATE_SHOT || skill == GilgameshSkill.RAIN_OF_TREASURES
					|| domainPulse)) {
				aimPoint = cachedAim;
			}
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				// The rain cluster offset is added after any cached aim, so shots from one portal
				// still scatter around the same point.
				aimPoint = aimPoint.m_82549_(rainClusterOffset(waveIndex, portalIndex, localShot));
			}
			double spreadBase = skill == GilgameshSkill.GATE_SHOT ? 0.015
					: skill == GilgameshSkill.KINGS_ARSENAL ? 0.15
					: skill == GilgameshSkill.RAIN_OF_TREASURES ? 0.12 : 0.08;
			// A hard lock tightens spread, e.g. KINGS_ARSENAL goes from 0.15 to 0.0525.
			if (hardLock) {
				spreadBase *= 0.35;
			}
			Vec3 dir = aimPoint.m_82546_(portal);
			if (dir.m_82556_() < 1.0E-4) {
				dir = look;
			}
			// если верхний слой уже посчитал прелидный vector, берем его напрямую
			if (forcedLaunchDir != null && forcedLaunchDir.m_82556_() > 1.0E-4) {
				dir = forcedLaunchDir.m_82541_();
			} else {
				dir = dir.m_82541_().m_82549_(GilgameshPortalSkillSystem.randomSpread(spreadBase));
				if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
					// мягкий наклон вниз, чтобы видно было падение
					dir = new Vec3(dir.f_82479_, dir.f_82480_ - 0.22, dir.f_82481_);
				} else if (skill == GilgameshSkill.GATE_SHOT) {
					// single-shot просто падает из портала
					dir = new Vec3(dir.f_82479_ * 0.2, dir.f_82480_ - 0.3, dir.f_82481_ * 0.2);
				}
			}
			// Check again after spread and tilt, because they can cancel the direction out.
			if (dir.m_82556_() < 1.0E-4) {
				dir = look;
			}
			dir = dir.m_82541_();
			boolean signatureDrop = isSignatureGateShot(skill, portalIndex, localShot);
			if (signatureDrop) {
				// Signature drop: horizontal components shrink to 8% and the vertical is capped at
				// -0.92 or lower. For example, (0.6, -0.2, 0.77) becomes (0.048, -0.92, 0.0616),
				// which is nearly straight down after normalising.
				dir = new Vec3(dir.f_82479_ * 0.08, Math.min(-0.92, dir.f_82480_ - 0.55), dir.f_82481_ * 0.08);
				if (dir.m_82556_() < 1.0E-4) {
					dir = new Vec3(0.0, -1.0, 0.0);
				}
				dir = dir.m_82541_();
			}
			WeaponArchetype archetype = weaponArchetypeFor(skill, waveIndex, portalIndex, localShot);
			WeaponSpec spec = specFor(skill, archetype, waveIndex, portalIndex, localShot, hardLock, domainPulse);
			// A signature drop emerges 4 ticks slower. It also starts 0.32 deeper behind the
			// portal and releases 0.38 further out.
			int emergeTicks = emergeTicksFor(skill, archetype) + (signatureDrop ? 4 : 0);
			double gateInset = gateSpawnInsetFor(skill, archetype) + (signatureDrop ? 0.32 : 0.0);
			double gateExit = gateMuzzleExitFor(skill, archetype) + (signatureDrop ? 0.38 : 0.0);
			// The spawn point sits behind the portal against the flight direction, and the release
			// point sits ahead of it. The emerge phase moves the weapon between the two.
			Vec3 spawnPos = portal.m_82546_(dir.m_82490_(gateInset));
			Vec3 releasePos = portal.m_82549_(dir.m_82490_(gateExit));
			ItemStack visualStack = weaponVisualFor(archetype);
			GilgameshWeaponProjectileEntity visual = new GilgameshWeaponProjectileEntity(
					(EntityType) JujutsucraftaddonModEntities.GILGAMESH_WEAPON_PROJECTILE.get(), this.level);
			visual.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
			visual.setVisualItem(visualStack);
			visual.setProjectileStyle(weaponProjectileVisualStyleFor(skill, signatureDrop));
			visual.setProjectileScale(weaponProjectileBaseScaleFor(skill, archetype, signatureDrop));
			visual.setTrailIntensity(0.0F);
			visual.setFlashPulse(0.0F);
			visual.setProjectileRoll(0.0F);
			visual.m_146922_(GilgameshPortalSkillSystem.yawFromDirStatic(dir));
			visual.m_146926_(GilgameshPortalSkillSystem.pitchFromDirStatic(dir));
			visual.m_20242_(true);
			visual.m_20331_(true);
			// The visual starts with no motion; the tracked projectile below carries the velocity
			// of direction times spec speed.
			visual.m_20256_(Vec3.f_82478_);
			// The lifetime is at least 40 ticks and always outlasts the emerge by 40 ticks, e.g. 6
			// emerge ticks give 46.
			visual.getPersistentData().m_128405_("jjkuTemporaryDuration", Math.max(40, emergeTicks + 40));
			this.level.m_7967_(visual);
			ActiveWeaponProjectile projectile = new ActiveWeaponProjectile(this.level, caster.m_20148_(),
					this.castInstanceId, focus != null ? focus.m_20148_() : null, visual, dir.m_82490_(spec.speed),
					spec, archetype, skill, spawnPos, releasePos, dir, emergeTicks, signatureDrop);
			// The shared static list holds every live projectile across all casts.
			ACTIVE_WEAPONS.add(projectile);
			return projectile;
		}

		private boolean isFinished() {
			return this.finished;
		}

		private boolean belongsTo(UUID playerId) {
			return this.casterId.equals(playerId);
		}

		/**
		 * Gates are added or removed at the end so gate i stays paired with portal position i.
		 */
		private void ensureGates(ServerPlayer caster) {
			Vec3[] portals = gatePositions(caster);
			while (this.gates.size() < portals.length) {
				int i = this.gates.size();
				GateVisual gate = GateVisual.create(this.level, portals[i], i);
				gate.snapAim(gateIdleAim(i, caster), this.skill);
				this.gates.add(gate);
			}
			while (this.gates.size() > portals.length) {
				this.gates.remove(this.gates.size() - 1).discard();
			}
		}

		private void updateGates(ServerPlayer caster) {
			Vec3[] portals = gatePositions(caster);
			// Only as many gates as there are current portal positions are ticked.
			for (int i = 0; i < this.gates.size() && i < portals.length; i++) {
				this.gates.get(i).tick(portals[i], this.tick, this.skill, gateIdleAim(i, caster));
			}
			this.gates.removeIf(GateVisual::isFinished);
		}

		private void tickPendingShots(ServerPlayer caster) {
			// Walk the queue backwards so that removing a finished shot at index i does not skip
			// the entry behind it.
			for (int i = this.pendingShots.size() - 1; i >= 0; i--) {
				PendingShot shot = this.pendingShots.get(i);
				// Flying shots stay queued until their projectile finishes or is missing, and only
				// then are they dropped.
				if (shot.phase == PendingShotPhase.ACTIVE_FLIGHT) {
					if (shot.activeProjectile == null || shot.activeProjectile.isFinished()) {
						this.pendingShots.remove(i);
					}
				} else {
					// Resolve focus у do fire чтобы preaim matching actual shot direction
					GateVisual gate = shot.portalIndex >= 0 && shot.portalIndex < this.gates.size()
							? this.gates.get(shot.portalIndex)
							: null;
					LivingEntity preFocus = null;
					// The stored target is used only while it is a living, alive entity. Otherwise
					// the focus is re-resolved from the caster.
					if (shot.targetId != null
							&& this.level.m_8791_(shot.targetId) instanceof LivingEntity living
							&& living.m_6084_()) {
						preFocus = living;
					}
					if (preFocus == null) {
						preFocus = resolvePrimaryFocus(caster);
					}
					Vec3 preAimDir = previewAimDirection(
							caster, shot.portalPos, preFocus, shot.waveIndex, shot.portalIndex, shot.localShot);
					int prefireLead = prefireLeadTicks(this.skill);
					shot.cachedAimDir = preAimDir;

					// A shot moves from PRIME to EMERGE once its remaining delay drops within the
					// prefire lead. From then on the gate is re-primed every tick until release.
					if (shot.phase == PendingShotPhase.PRIME
							&& shot.delayTicks <= prefireLead) {
						shot.phase = PendingShotPhase.EMERGE;
					}

					if ((shot.phase == PendingShotPhase.PRIME || shot.phase == PendingShotPhase.EMERGE)
							&& gate != null
							&& shot.delayTicks <= prefireLead) {
						gate.primeFiring(this.skill, Math.max(1, shot.delayTicks), shot.localShot,
								preAimDir, caster);
						shot.prefireTriggered = true;
					}

					if (shot.phase == PendingShotPhase.PRIME
							|| shot.phase == PendingShotPhase.EMERGE) {
						--shot.delayTicks;
						if (shot.delayTicks > 0) {
							continue;
						}
						// The gate is not ready yet, so the shot is held at one tick in EMERGE and
						// the gate is primed again. It retries every tick until the gate accepts
						// fire.
						if (gate != null && !gate.canAcceptFire(this.skill)) {
							shot.delayTicks = 1;
							shot.phase = PendingShotPhase.EMERGE;
							gate.primeFiring(this.skill, 1, shot.localShot,
									preAimDir, caster);
							continue;
						}
						shot.phase = PendingShotPhase.RELEASE;
					}

					// RELEASE runs in the same tick the delay reaches zero, so the projectile
					// spawns without an extra tick of lag.
					if (shot.phase == PendingShotPhase.RELEASE) {
						LivingEntity focus = preFocus;
						// use cached aim direction через consistency
						Vec3 fireAimDir = shot.cachedAimDir != null ? shot.cachedAimDir : preAimDir;
						Vec3 launchPos = shot.portalPos;
						if (gate != null) {
							gate.onFired(this.skill, shot.waveIndex, fireAimDir, caster);
							launchPos = gate.launchPoint(shot.portalPos, this.skill);
						}
						shot.activeProjectile = spawnWeaponFromPortal(
								caster, launchPos, fireAimDir, focus, shot.waveIndex, shot.portalIndex, shot.localShot, shot.hardLock);
						shot.phase = PendingShotPhase.ACTIVE_FLIGHT;
					}
				}
			}
		}

		private LivingEntity resolvePrimaryFocus(ServerPlayer caster) {
			Entity targetEntity = ZTargetSystem.getTarget(caster);
			// The Z target wins if it is a valid enemy; otherwise fall back to a look target.
			if (targetEntity instanceof LivingEntity living && CustomTechniqueScaffoldSupport.isValidEnemy(caster, living)) {
				return living;
			}
			return CustomTechniqueScaffoldSupport.findLookTarget(caster, 36.0, 2.3);
		}

		private void renderKingsLockMarker(ServerPlayer caster) {
			LivingEntity focus = resolvePrimaryFocus(caster);
			// The marker shows only when the resolved focus is the same entity as the Z target.
			if (focus == null || !isZTargetLocked(caster, focus)) {
				return;
			}
			Vec3 center = focus.m_20191_().m_82399_().m_82520_(0.0, focus.m_20206_() * 0.25, 0.0);
			if ((this.tick & 1) == 0) {
				this.level.m_8767_(
						new DustParticleOptions(new Vector3f(1.0F, 0.88F, 0.18F), 1.15F),
						center.f_82479_, center.f_82480_, center.f_82481_,
						6, 0.35, 0.55, 0.35, 0.01);
			}
			if (this.tick % 4 == 0) {
				this.level.m_8767_(
						ParticleTypes.f_123797_,
						center.f_82479_, center.f_82480_, center.f_82481_,
						4, 0.18, 0.28, 0.18, 0.05);
			}
		}

		private void renderSkillSpecificTelegraphFlavor(ServerPlayer caster) {
			// trim telegraph noise чтобы не было перегруза
			if ((this.tick & 1) == 1) {
				return;
			}
			Vec3[] portals = gatePositions(caster);
			if (this.skill == GilgameshSkill.KINGS_ARSENAL) {
				for (Vec3 portal : portals) {
					this.level.m_8767_(
							ParticleTypes.f_123762_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							1, 0.08, 0.12, 0.08, 0.005);
					this.level.m_8767_(
							new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.12F), 0.9F),
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							2, 0.10, 0.10, 0.10, 0.0);
					if (this.tick % 6 == 0) {
						this.level.m_8767_(
								ParticleTypes.f_123747_,
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								1, 0.0, 0.0, 0.0, 0.0);
					}
				}
			} else if (this.skill == GilgameshSkill.CHAIN_VOLLEY) {
				for (int i = 0; i < portals.length; i++) {
					Vec3 portal = portals[i];
					this.level.m_8767_(
							ParticleTypes.f_123766_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							1, 0.04, 0.04, 0.04, 0.0);
					if (i + 1 < portals.length) {
						Vec3 next = portals[i + 1];
						Vec3 mid = portal.m_165921_(next, 0.5);
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.18F), 0.65F),
								mid.f_82479_, mid.f_82480_, mid.f_82481_,
								1, 0.03, 0.03, 0.03, 0.0);
					}
				}
			} else if (this.skill == GilgameshSkill.GATE_BARRAGE) {
				for (Vec3 portal : portals) {
					this.level.m_8767_(
							ParticleTypes.f_175830_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							3, 0.12, 0.14, 0.12, 0.04);
					this.level.m_8767_(
							ParticleTypes.f_123797_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							2, 0.07, 0.07, 0.07, 0.04);
				}
			} else if (this.skill == GilgameshSkill.TREASURY_VOLLEY) {
				for (int i = 0; i < portals.length; i++) {
					if ((i + this.tick) % 4 != 0) {
						continue;
					}
					Vec3 portal = portals[i];
					this.level.m_8767_(
							ParticleTypes.f_123810_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							1, 0.02, 0.02, 0.02, 0.0);
					if (this.tick % 4 == 0) {
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.16F), 0.65F),
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								1, 0.03, 0.03, 0.03, 0.0);
					}
				}
			} else if (this.skill == GilgameshSkill.GATE_SHOT) {
				if (this.tick % 2 == 0) {
					for (Vec3 portal : portals) {
						this.level.m_8767_(
								ParticleTypes.f_123797_,
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								6, 0.20, 0.16, 0.20, 0.05);
						this.level.m_8767_(
								ParticleTypes.f_175830_,
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								4, 0.14, 0.10, 0.14, 0.03);
					}
				}
			} else if (this.skill == GilgameshSkill.RAIN_OF_TREASURES) {
				for (int i = 0; i < portals.length; i++) {
					Vec3 portal = portals[i];
					this.level.m_8767_(
							ParticleTypes.f_123810_,
							portal.f_82479_, portal.f_82480_ - 0.15, portal.f_82481_,
							1, 0.02, 0.02, 0.02, 0.0);
					Vec3 aim = gateAimPoint(i);
					if (aim != null && this.tick % 2 == 0) {
						Vec3 mid = portal.m_165921_(aim, 0.45);
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.18F), 0.75F),
								mid.f_82479_, mid.f_82480_, mid.f_82481_,
								2, 0.05, 0.18, 0.05, 0.005);
					}
					if (this.tick % 4 == 0) {
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.18F), 0.90F),
								portal.f_82479_, portal.f_82480_ - 0.35, portal.f_82481_,
								3, 0.08, 0.32, 0.08, 0.01);
					}
				}
			}
		}

		private boolean isZTargetLocked(ServerPlayer caster, LivingEntity focus) {
			if (focus == null) {
				return false;
			}
			Entity targetEntity = ZTargetSystem.getTarget(caster);
			return targetEntity != null && targetEntity.m_20148_().equals(focus.m_20148_());
		}

		/**
		 * Delay = gate index × per-skill base + stagger + 1, with a minimum of 1. For
		 * KINGS_ARSENAL, gate 2 and shot 3 give 2×3 + (1×2 + 0) + 1 = 9. For TREASURY_VOLLEY, gate
		 * 17 gives 17 + (1×2 + 0) + 1 = 20.
		 */
		private int microDelayFor(GilgameshSkill skill, int gateIndex, int shotIndex) {
			int baseDelay;
			switch (skill) {
				case GATE_SHOT -> baseDelay = 3;
				case KINGS_ARSENAL -> baseDelay = 3;
				case RAIN_OF_TREASURES -> baseDelay = domainPulse ? 1 : 2;
				case TREASURY_VOLLEY -> baseDelay = 1;
				case GATE_BARRAGE -> baseDelay = 1;
				case CHAIN_VOLLEY -> baseDelay = 2;
				default -> baseDelay = 1;
			}
			int gateBase = baseDelay;
			int stagger;
			switch (skill) {
				case KINGS_ARSENAL -> stagger = shotIndex / 2 * 2 + gateIndex % 2;
				// Rain stagger grows roughly every other shot, with one more tick past shot 3. For
				// example, shot 5 gives 2 + 1 + 1 = 4.
				case RAIN_OF_TREASURES -> stagger = shotIndex / 2 + (shotIndex & 1) + (shotIndex > 3 ? 1 : 0);
				// Treasury gates are grouped 15 to a row, adding 2 ticks per row plus 1 tick per
				// three gates within a row.
				case TREASURY_VOLLEY -> stagger = gateIndex / 15 * 2 + gateIndex % 15 / 3;
				case GATE_BARRAGE -> stagger = shotIndex; // per-shot уже структурирован
				case CHAIN_VOLLEY -> stagger = shotIndex * 3; // волна портала после портала
				default -> stagger = shotIndex;
			}
			int shotStagger = stagger;
			return Math.max(1, gateIndex * gateBase + shotStagger + 1);
		}

		private int perGateSerialSpacing(GilgameshSkill skill) {
			int spacing;
			switch (skill) {
				case GATE_SHOT -> spacing = 6;
				case KINGS_ARSENAL -> spacing = 4;
				// A domain pulse tightens rain spacing from 3 to 2 ticks.
				case RAIN_OF_TREASURES -> spacing = domainPulse ? 2 : 3;
				case TREASURY_VOLLEY -> spacing = 1;
				case GATE_BARRAGE -> spacing = 1;
				case CHAIN_VOLLEY -> spacing = 4;
				default -> spacing = 2;
			}
			return spacing;
		}

		private int effectivePortalCount(ServerPlayer caster) {
			// A rain domain pulse always uses one portal, even when domain empowerment would add
			// more.
			if (this.domainPulse && this.skill == GilgameshSkill.RAIN_OF_TREASURES) {
				return 1;
			}
			// GATE_SHOT starts from one portal regardless of the skill's own portal count.
			int count = this.skill == GilgameshSkill.GATE_SHOT ? 1 : this.skill.portalCount;
			if (isDomainEmpowered(caster)) {
				int baseCount = count;
				int domainBonus;
				switch (this.skill) {
					case GATE_SHOT -> domainBonus = 1;
					case KINGS_ARSENAL -> domainBonus = 3;
					case RAIN_OF_TREASURES -> domainBonus = 2;
					case TREASURY_VOLLEY -> domainBonus = 30;
					case GATE_BARRAGE -> domainBonus = 2;
					case CHAIN_VOLLEY -> domainBonus = 2;
					default -> domainBonus = 0;
				}
				count = baseCount + domainBonus;
			}
			// The count is kept to 1–8, or 1–180 for TREASURY_VOLLEY, so large domain bonuses can
			// be cut off by the cap. For example, a base of 6 plus 3 would stop at 8.
			return Mth.m_14045_(count, 1, this.skill == GilgameshSkill.TREASURY_VOLLEY ? 180 : 8);
		}

	}
}
