package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.entity.TechniqueBossCasterBridge;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;
import com.fensafen.jujutsucraftaddon.procedures.ZTargetSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {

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

		private PendingShot(int delayTicks, Vec3 portalPos, UUID targetId, int waveIndex, int portalIndex, int localShot, boolean hardLock) {
			// A delay of zero or less still waits one tick.
			this.delayTicks = Math.max(1, delayTicks);
			this.portalPos = portalPos;
			this.targetId = targetId;
			this.waveIndex = waveIndex;
			this.portalIndex = portalIndex;
			this.localShot = localShot;
			this.hardLock = hardLock;
		}

		/**
		 * Every phase except ACTIVE_FLIGHT counts as still queued.
		 */
		private boolean isQueued() {
			return this.phase != PendingShotPhase.ACTIVE_FLIGHT;
		}
	}

	private static final class ActiveEaBeamAttack {
		private final ServerLevel level;
		private final UUID casterId;
		private final Vec3 origin;
		private final Vec3 forward;
		private final Vec3 right;
		private final Vec3 up;
		private final double range;
		private final double beamRadius;
		private final int maxBlocks;
		private final float charge;
		private final int totalTicks;
		private final boolean hitKill;
		private final float nonLethalDamage;
		private final float hitAreaScale;
		private int age;
		private boolean finished;

		private ActiveEaBeamAttack(ServerLevel level, UUID casterId, Vec3 origin, Vec3 forward, Vec3 right, Vec3 up,
								   double range, double beamRadius, int maxBlocks, float charge, int totalTicks,
								   boolean hitKill, float nonLethalDamage, float hitAreaScale) {
			this.level = level;
			this.casterId = casterId;
			this.origin = origin;
			this.forward = forward;
			this.right = right;
			this.up = up;
			this.range = range;
			this.beamRadius = beamRadius;
			this.maxBlocks = maxBlocks;
			this.charge = charge;
			// At least 8 ticks, which also keeps the progress division from dividing by zero.
			this.totalTicks = Math.max(8, totalTicks);
			this.hitKill = hitKill;
			this.nonLethalDamage = nonLethalDamage;
			// Scales only the damage radius, clamped to 0.5 to 1.0.
			this.hitAreaScale = Mth.m_14036_(hitAreaScale, 0.50f, 1.00f);
		}

		private void tick() {
			if (this.finished) {
				return;
			}
			this.age++;
			ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(this.level, this.casterId);
			// The beam ends early if the caster is gone, dead, or in another level.
			if (caster == null || !caster.m_6084_() || caster.m_9236_() != this.level) {
				this.finished = true;
				return;
			}
			applyEaAttackMovementLock(caster, 4);
			// Progress runs from 0 to 1 over totalTicks. The 1.2 exponent makes the beam grow
			// slowly at first and faster near the end.
			float progress = Mth.m_14036_((float) this.age / (float) this.totalTicks, 0.0f, 1.0f);
			float prevProgress = Mth.m_14036_((float) (this.age - 1) / (float) this.totalTicks, 0.0f, 1.0f);
			// Example with range 40 and 40 total ticks: on age 1, 40 * 0.025^1.2 is about 0.48
			// blocks, so the 0.8 floor applies.
			double rangeNow = Math.max(0.8, this.range * Math.pow(progress, 1.2));
			double rangePrev = Math.max(0.0, this.range * Math.pow(prevProgress, 1.2));
			// If this tick's growth is 0.2 blocks or less, force a 0.8-block step so the front
			// never stalls, capped at the full range.
			if (rangeNow <= rangePrev + 0.2) {
				rangeNow = Math.min(this.range, rangePrev + 0.8);
			}
			// The radius starts at 8% of beamRadius and reaches 100% at progress 1. At progress
			// 0.5 it is about 48%.
			double radiusNow = this.beamRadius * (0.08 + 0.92 * Math.pow(progress, 1.2));

			// Each pass covers only rangePrev to rangeNow, so a tick touches just the slice newly
			// reached.
			destroyEaSegmentPurpleStyle(this.level, caster, this.origin, this.forward, rangePrev, rangeNow, radiusNow, this.charge, 1.0);
			// The side passes start after 30% progress and the vertical passes after 56%. The
			// lower vertical pass sits at 85% of the upper offset.
			if (progress > 0.30f) {
				double sideOffset = 0.22 + radiusNow * 0.72;
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82549_(this.right.m_82490_(sideOffset)), this.forward, rangePrev, rangeNow * 0.99, radiusNow * 0.80, this.charge, 0.82);
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82546_(this.right.m_82490_(sideOffset)), this.forward, rangePrev, rangeNow * 0.99, radiusNow * 0.80, this.charge, 0.82);
			}
			if (progress > 0.56f) {
				double wingOffset = radiusNow * 0.30;
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82549_(this.up.m_82490_(wingOffset)), this.forward, rangePrev, rangeNow * 0.95, radiusNow * 0.62, this.charge, 0.68);
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82546_(this.up.m_82490_(wingOffset * 0.85)), this.forward, rangePrev, rangeNow * 0.95, radiusNow * 0.62, this.charge, 0.68);
			}
			// The core pass keeps a radius of at least 0.70 even while the beam is thin.
			destroyEaSegmentPurpleStyle(this.level, caster, this.origin, this.forward, rangePrev, rangeNow, Math.max(0.70, radiusNow * 0.58), this.charge, 1.22);
			// The hit slice extends 1.2 blocks behind and 1.8 ahead of the carved slice, so
			// entities on a slice boundary are still hit.
			damageEntitiesInCylinderSegment(this.level, caster, this.origin, this.forward, Math.max(0.0, rangePrev - 1.2), rangeNow + 1.8, radiusNow * 1.18 * this.hitAreaScale, this.charge, this.hitKill, this.nonLethalDamage);
			spawnEaBoundaryBeams(this.level, this.casterId, this.origin, this.forward, this.right, this.up, rangePrev, rangeNow, Math.max(0.28, radiusNow * 1.02), this.charge, this.age);

			if (this.age % 4 == 0) {
				this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 0.42f + progress * 0.26f, 0.58f + progress * 0.20f);
			}
			// The beam finishes once age reaches totalTicks, because progress is clamped to 1.
			if (progress >= 1.0f) {
				this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.95f, 0.70f);
				this.finished = true;
			}
		}

		private boolean isFinished() {
			return this.finished;
		}
	}

	private static final class ActivePortalCast {
		private final ServerLevel level;
		private final UUID casterId;
		private final long castInstanceId;
		private final GilgameshSkill skill;
		private final int pattern;
		private final boolean frontPortals;
		private final List<GateVisual> gates = new ArrayList<>();
		private final List<PendingShot> pendingShots = new ArrayList<>();
		private Vec3[] gatePosCache = new Vec3[0];
		private Vec3[] gateAimPointCache = new Vec3[0];
		private UUID[] gateTargetCache = new UUID[0];
		private Vec3[] gateIdleAimCache = new Vec3[0];
		/**
		 * Guarantees the first refresh computes.
		 */
		private int gateCacheTick = Integer.MIN_VALUE;
		/**
		 * -1 means no override.
		 */
		private int wavesOverride = -1;
		private int windupOverride = -1;
		private int intervalOverride = -1;
		private boolean domainPulse;
		private int tick;
		private int firedWaves;
		private int cleanupHoldTicks = -1;
		private boolean closingGates;
		private boolean cleanupScheduled;
		private boolean finished;

		private ActivePortalCast(ServerLevel level, UUID casterId, GilgameshSkill skill, int pattern, boolean frontPortals) {
			this.level = level;
			this.casterId = casterId;
			this.castInstanceId = GilgameshPortalSkillSystem.nextCastInstanceId();
			this.skill = skill;
			this.pattern = pattern;
			this.frontPortals = frontPortals;
		}

		private boolean hasQueuedShots() {
			for (PendingShot shot : this.pendingShots) {
				if (shot.isQueued()) {
					return true;
				}
			}
			return false;
		}

		private int queuedShotCount() {
			int count = 0;
			for (PendingShot shot : this.pendingShots) {
				if (shot.isQueued()) {
					count++;
				}
			}
			return count;
		}

		/**
		 * GATE_SHOT ignores wavesOverride. It fires 2 waves when domain-empowered, otherwise 1.
		 */
		private int configuredWaves() {
			if (this.skill == GilgameshSkill.GATE_SHOT) {
				return isDomainEmpowered(this.level.m_46003_(this.casterId)) ? 2 : 1;
			}
			return this.wavesOverride > 0 ? this.wavesOverride : this.skill.waves;
		}

		private int configuredWindupTicks() {
			// A windup override of 0 is honoured, while the wave and interval overrides must be
			// positive to apply.
			return this.windupOverride >= 0 ? this.windupOverride : windupTicksFor(this.skill);
		}

		private int configuredWaveIntervalTicks() {
			// GATE_SHOT uses 10 ticks when empowered and 12 otherwise, unless a positive interval
			// override is set.
			if (this.skill == GilgameshSkill.GATE_SHOT && this.intervalOverride <= 0) {
				return isDomainEmpowered(this.level.m_46003_(this.casterId)) ? 10 : 12;
			}
			return this.intervalOverride > 0 ? this.intervalOverride : this.skill.waveIntervalTicks;
		}

		private Vec3[] gatePositions(ServerPlayer caster) {
			refreshGateCache(caster);
			return this.gatePosCache;
		}

		private UUID gateTargetId(int gateIndex) {
			return gateIndex >= 0 && gateIndex < this.gateTargetCache.length ? this.gateTargetCache[gateIndex] : null;
		}

		private Vec3 gateAimPoint(int gateIndex) {
			return gateIndex >= 0 && gateIndex < this.gateAimPointCache.length ? this.gateAimPointCache[gateIndex] : null;
		}

		private Vec3 gateIdleAim(int gateIndex, ServerPlayer caster) {
			if (gateIndex >= 0 && gateIndex < this.gateIdleAimCache.length && this.gateIdleAimCache[gateIndex] != null) {
				return this.gateIdleAimCache[gateIndex];
			}
			// With no cached idle aim, the gate faces the caster's current look.
			return caster.m_20154_().m_82541_();
		}

		private void refreshGateCache(ServerPlayer caster) {
			// Without a caster, all caches become empty, and the index lookups below then return
			// null.
			if (caster == null) {
				this.gatePosCache = new Vec3[0];
				this.gateAimPointCache = new Vec3[0];
				this.gateTargetCache = new UUID[0];
				this.gateIdleAimCache = new Vec3[0];
				this.gateCacheTick = this.tick;
				return;
			}
			// The cache is rebuilt at most once per tick. An empty cache is rebuilt on every call.
			if (this.gateCacheTick == this.tick && this.gatePosCache.length > 0) {
				return;
			}
			int count = effectivePortalCount(caster);
			this.gatePosCache = new Vec3[count];
			this.gateAimPointCache = new Vec3[count];
			this.gateTargetCache = new UUID[count];
			this.gateIdleAimCache = new Vec3[count];
			// Branch order matters: GATE_SHOT wins over the rain and domain-pulse layout.
			if (this.skill == GilgameshSkill.GATE_SHOT) {
				this.fillGateShotGiantCache(caster, count);
			} else if (this.skill == GilgameshSkill.RAIN_OF_TREASURES || this.domainPulse) {
				this.fillRainGateCache(caster, count);
			} else {
				// positions is read at every index below count.
				Vec3[] positions = GilgameshPortalSkillSystem.portalPositions(caster, this.pattern, this.skill, count, this.frontPortals);
				Vec3 look = caster.m_20154_().m_82541_();
				for (int i = 0; i < count; ++i) {
					this.gatePosCache[i] = positions[i];
					this.gateAimPointCache[i] = null;
					this.gateIdleAimCache[i] = look;
					this.gateTargetCache[i] = null;
				}
			}
			this.gateCacheTick = this.tick;
		}

		private void fillGateShotGiantCache(ServerPlayer caster, int count) {
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
			// Looking straight up or down leaves no horizontal heading, so +Z is used instead.
			if (flatLook.m_82556_() < 0.0001) {
				flatLook = new Vec3(0.0, 0.0, 1.0);
			}
			flatLook = flatLook.m_82541_();
			Vec3 right = new Vec3(-flatLook.f_82481_, 0.0, flatLook.f_82479_).m_82541_();
			LivingEntity target = resolvePrimaryFocus(caster);
			Vec3 strikeCenter;
			if (target != null && target.m_6084_()) {
				strikeCenter = new Vec3(target.m_20185_(), target.m_20186_() + 0.08, target.m_20189_());
			} else {
				Vec3 eye = caster.m_146892_();
				Vec3 end = eye.m_82549_(caster.m_20154_().m_82541_().m_82490_(60.0));
				// With no live focus, a 60-block ray from the eye hits colliders and ignores
				// fluids. A miss strikes the ray's end point.
				BlockHitResult hit = this.level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
				strikeCenter = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
				strikeCenter = new Vec3(strikeCenter.f_82479_, strikeCenter.f_82480_ + 0.05, strikeCenter.f_82481_);
			}
			// Gate 0 sits right above the strike center; the rest circle it in rings of four that rotate with the tick.
			for (int i = 0; i < count; ++i) {
				double side = 0.0;
				double forward = 0.0;
				if (i > 0) {
					int idx = i - 1;
					int ring = idx / 4;
					int slot = idx % 4;
					// Example: gate 5 gives idx 4, ring 1, slot 0, so the radius is 2.05. Every
					// ring turns 0.06 rad per tick.
					double r = 1.2 + (double) ring * 0.85;
					double ang = 1.5707963267948966 * (double) slot + (double) this.tick * 0.06;
					side = Math.cos(ang) * r;
					forward = Math.sin(ang) * r;
				}
				Vec3 strikePoint = strikeCenter.m_82549_(right.m_82490_(side)).m_82549_(flatLook.m_82490_(forward));
				// Gate 0 hangs 12.5 above its strike point, odd gates 11.6, and even gates 10.6.
				double height = 9.0 + (i == 0 ? 3.5 : 1.6 + (double) (i % 2) * 1.0);
				this.gatePosCache[i] = strikePoint.m_82520_(0.0, height, 0.0);
				this.gateAimPointCache[i] = strikePoint;
				// Only the centre gate locks onto the target's UUID.
				this.gateTargetCache[i] = (i == 0 && target != null && target.m_6084_()) ? target.m_20148_() : null;
				this.gateIdleAimCache[i] = new Vec3(0.0, -1.0, 0.0);
			}
		}

		private void fillRainGateCache(ServerPlayer caster, int count) {
			List<LivingEntity> targets = this.collectRainTargets(caster, count);
			Map<UUID, Integer> targetStacks = new HashMap<>();
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
			if (flatLook.m_82556_() < 0.0001) {
				flatLook = new Vec3(0.0, 0.0, 1.0);
			}
			flatLook = flatLook.m_82541_();
			Vec3 right = new Vec3(-flatLook.f_82481_, 0.0, flatLook.f_82479_);
			if (right.m_82556_() < 0.0001) {
				right = new Vec3(1.0, 0.0, 0.0);
			}
			right = right.m_82541_();
			Vec3 domainCenter = null;
			double domainRadius = 0.0;
			if (this.domainPulse) {
				CompoundTag nbt = caster.getPersistentData();
				if (nbt.m_128441_("jjku_gilgamesh_domain_center_x") && nbt.m_128441_("jjku_gilgamesh_domain_center_y") && nbt.m_128441_("jjku_gilgamesh_domain_center_z")) {
					domainCenter = new Vec3(nbt.m_128459_("jjku_gilgamesh_domain_center_x"), nbt.m_128459_("jjku_gilgamesh_domain_center_y"), nbt.m_128459_("jjku_gilgamesh_domain_center_z"));
				}
				// At least 8.0, even when the stored radius is smaller or absent.
				domainRadius = Math.max(8.0, nbt.m_128459_("jjku_gilgamesh_domain_radius"));
			}
			for (int i = 0; i < count; ++i) {
				// With more gates than targets, targets repeat in round-robin order.
				LivingEntity target = targets.isEmpty() ? null : targets.get(i % targets.size());
				if (target != null && target.m_6084_()) {
					UUID targetId = target.m_20148_();
					Vec3 head = new Vec3(target.m_20185_(), target.m_20186_() + (double) target.m_20206_() * 0.92, target.m_20189_());
					if (this.domainPulse) {
						Vec3 portalDir = head.m_82546_(caster.m_146892_());
						if (portalDir.m_82556_() < 0.0001) {
							portalDir = flatLook;
						}
						portalDir = portalDir.m_82541_();
						// The gate sits on the eye-to-head line, short of the head. Example:
						// domainRadius 20 gives a standoff of 7 + 3.6 = 10.6, clamped to 7 to
						// 13.5.
						double standoff = Mth.m_14008_(7.0 + (double) domainRadius * 0.18, 7.0, 13.5);
						Vec3 pos = head.m_82546_(portalDir.m_82490_(standoff)).m_82520_(0.0, 1.65, 0.0);
						Vec3 aim = head.m_82546_(pos);
						if (aim.m_82556_() < 0.0001) {
							aim = new Vec3(0.0, -1.0, 0.0);
						}
						this.gatePosCache[i] = pos;
						this.gateTargetCache[i] = targetId;
						this.gateAimPointCache[i] = head;
						this.gateIdleAimCache[i] = aim.m_82541_();
						continue;
					}
					// Counts the gates already on this target, so extra gates stack in rings of
					// four, each later ring wider and higher.
					int stackIndex = targetStacks.getOrDefault(targetId, 0);
					targetStacks.put(targetId, stackIndex + 1);
					int ringSlot = stackIndex % 4;
					int ringLayer = stackIndex / 4;
					double ringAngle = 1.5707963267948966 * (double) ringSlot + (double) i * 0.22;
					double ringRadius = this.domainPulse ? 1.35 + 0.32 * (double) ringLayer : 0.60 + 0.24 * (double) ringLayer;
					double yLift = this.domainPulse ? 1.85 + 0.55 * (double) ringLayer : 1.05 + 0.42 * (double) ringLayer;
					// From here, head means the top of the bounding box centre.
					head = target.m_20191_().m_82399_().m_82520_(0.0, (double) target.m_20206_(), 0.0);
					Vec3 ringOffset = right.m_82490_(Math.cos(ringAngle) * ringRadius).m_82549_(flatLook.m_82490_(Math.sin(ringAngle) * ringRadius));
					Vec3 pos = head.m_82549_(ringOffset).m_82520_(0.0, yLift, 0.0);
					this.gatePosCache[i] = pos;
					this.gateTargetCache[i] = targetId;
					this.gateAimPointCache[i] = new Vec3(target.m_20185_(), target.m_20186_() + (this.domainPulse ? 0.22 : 0.08), target.m_20189_());
					Vec3 centerMass = target.m_20191_().m_82399_().m_82520_(0.0, (double) target.m_20206_() * 0.20, 0.0);
					Vec3 aim = centerMass.m_82546_(pos);
					if (aim.m_82556_() < 0.0001) {
						aim = new Vec3(0.0, -1.0, 0.0);
					}
					// Horizontal components are cut to 22% and 0.4 is taken from Y, so the idle
					// aim tips mostly downward.
					this.gateIdleAimCache[i] = new Vec3(aim.f_82479_ * 0.22, aim.f_82480_ - 0.40, aim.f_82481_ * 0.22).m_82541_();
					continue;
				}
				// With no target inside a domain, the gate hangs over a point ahead of the centre.
				// Example: radius 20 gives 5.6 ahead and 7.8 up.
				if (this.domainPulse && domainCenter != null) {
					Vec3 base = domainCenter.m_82549_(flatLook.m_82490_(Math.min(10.0, Math.max(5.0, domainRadius * 0.28))));
					Vec3 fallback = base.m_82520_(0.0, 6.8 + Math.min(2.8, domainRadius * 0.05), 0.0);
					this.gatePosCache[i] = fallback;
					this.gateAimPointCache[i] = new Vec3(base.f_82479_, base.f_82480_ + 1.6, base.f_82481_);
					this.gateTargetCache[i] = null;
					this.gateIdleAimCache[i] = this.gateAimPointCache[i].m_82546_(fallback).m_82541_();
					continue;
				}
				// With no target and no domain, gates fan out ahead of the caster. Each one sits
				// 0.6 further out and is centred sideways. Example: with count 5, gate 0 is 1.7 to
				// the left.
				Vec3 fallback = caster.m_146892_().m_82549_(flatLook.m_82490_(6.0 + (double) i * 0.60)).m_82549_(right.m_82490_(((double) i - (double) (count - 1) * 0.5) * 0.85)).m_82520_(0.0, 3.8, 0.0);
				this.gatePosCache[i] = fallback;
				this.gateAimPointCache[i] = fallback.m_82520_(0.0, -4.2, 0.0);
				this.gateTargetCache[i] = null;
				this.gateIdleAimCache[i] = new Vec3(flatLook.f_82479_ * 0.12, -1.0, flatLook.f_82481_ * 0.12).m_82541_();
			}
		}

		/**
		 * The priority order is the Z target if it is a valid enemy, then the look target, then
		 * nearby entities until count is reached. Duplicates are dropped by UUID.
		 */
		private List<LivingEntity> collectRainTargets(ServerPlayer caster, int count) {
			List<LivingEntity> out = new ArrayList<>();
			Set<UUID> seen = new HashSet<>();
			if (caster == null || count <= 0) {
				return out;
			}
			Entity z = ZTargetSystem.getTarget(caster);
			if (z instanceof LivingEntity living && CustomTechniqueScaffoldSupport.isValidEnemy(caster, living)) {
				this.addRainTarget(out, seen, living);
			}
			LivingEntity lookTarget = CustomTechniqueScaffoldSupport.findLookTarget(caster, this.domainPulse ? 46.0 : 34.0, 3.0);
			if (lookTarget != null) {
				this.addRainTarget(out, seen, lookTarget);
			}
			// The search centres on the first target found, else 8 blocks ahead. A stored domain
			// centre overrides both.
			Vec3 center = !out.isEmpty() ? out.get(0).m_20182_() : caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(8.0));
			if (this.domainPulse) {
				CompoundTag nbt = caster.getPersistentData();
				if (nbt.m_128441_("jjku_gilgamesh_domain_center_x") && nbt.m_128441_("jjku_gilgamesh_domain_center_y") && nbt.m_128441_("jjku_gilgamesh_domain_center_z")) {
					center = new Vec3(nbt.m_128459_("jjku_gilgamesh_domain_center_x"), nbt.m_128459_("jjku_gilgamesh_domain_center_y"), nbt.m_128459_("jjku_gilgamesh_domain_center_z"));
				}
			}
			// Example: domain radius 30 gives a search radius of 19.5, clamped to 14 to 28.
			double radius = this.domainPulse ? Mth.m_14008_(caster.getPersistentData().m_128459_("jjku_gilgamesh_domain_radius") * 0.65, 14.0, 28.0) : 9.5;
			for (LivingEntity nearby : CustomTechniqueScaffoldSupport.livingAroundPoint(caster, center, radius)) {
				if (out.size() >= count) {
					break;
				}
				this.addRainTarget(out, seen, nearby);
			}
			return out;
		}

		private void addRainTarget(List<LivingEntity> targets, Set<UUID> seen, LivingEntity candidate) {
			if (candidate == null || seen == null || targets == null) {
				return;
			}
			if (seen.add(candidate.m_20148_())) {
				targets.add(candidate);
			}
		}

	}

}
