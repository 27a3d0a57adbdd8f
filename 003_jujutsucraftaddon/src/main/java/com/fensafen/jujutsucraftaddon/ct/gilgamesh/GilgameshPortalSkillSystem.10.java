package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.entity.GilgameshGateEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
	/**
	 * This list is shared by every caster and level, and the spawn budgets read its size.
	 */
	private static final List<ActiveWeaponProjectile> ACTIVE_WEAPONS = new ArrayList<>();

	private static final class ActivePortalCast {
		private final ServerLevel level;
		private final long castInstanceId;
		private final GilgameshSkill skill;
		private final List<GateVisual> gates = new ArrayList<>();
		private final List<PendingShot> pendingShots = new ArrayList<>();
		private boolean domainPulse;
		private int cleanupHoldTicks = -1;
		private boolean closingGates;
		private boolean cleanupScheduled;
		private boolean finished;

		private int effectiveShotsPerWave(ServerPlayer caster) {
			// The domain-pulse rain fires one shot per wave, ahead of any domain bonus.
			if (domainPulse && skill == GilgameshSkill.RAIN_OF_TREASURES) {
				return 1;
			}
			if (skill == GilgameshSkill.TREASURY_VOLLEY) {
				// Volley shots follow the portal count, clamped to 1..220, so they skip the 48 cap
				// below.
				return Mth.m_14045_(effectivePortalCount(caster), 1, 220);
			}
			int shots = skill == GilgameshSkill.GATE_SHOT ? 1 : skill.shotsPerWave;
			if (GilgameshPortalSkillSystem.isDomainEmpowered(caster)) {
				int baseShots = shots;
				int domainBonus;
				switch (skill) {
					case GATE_SHOT:
						domainBonus = 1;
						break;
					case KINGS_ARSENAL:
						domainBonus = 10;
						break;
					case RAIN_OF_TREASURES:
						domainBonus = 8;
						break;
					case GATE_BARRAGE:
						domainBonus = 5;
						break;
					case CHAIN_VOLLEY:
						domainBonus = 6;
						break;
					default:
						domainBonus = 0;
						break;
				}
				shots = baseShots + domainBonus;
			}
			// The domain bonus is added before clamping to 1..48, so a large base plus bonus stops
			// at 48.
			return Mth.m_14045_(shots, 1, 48);
		}

		private int pendingShotCap(ServerPlayer caster) {
			boolean domain = GilgameshPortalSkillSystem.isDomainEmpowered(caster);
			int base = domain ? 220 : 120;
			int cap;
			switch (skill) {
				case GATE_SHOT:
					cap = domain ? 28 : 14;
					break;
				case KINGS_ARSENAL:
					cap = domain ? 220 : 120;
					break;
				case RAIN_OF_TREASURES:
					cap = domain ? 210 : 110;
					break;
				case TREASURY_VOLLEY:
					cap = domain ? 220 : 170;
					break;
				case GATE_BARRAGE:
					cap = domain ? 180 : 96;
					break;
				case CHAIN_VOLLEY:
					cap = domain ? 160 : 88;
					break;
				default:
					cap = base;
					break;
			}
			int skillCap = cap;
			if (domainPulse && skill == GilgameshSkill.RAIN_OF_TREASURES) {
				skillCap = Math.min(skillCap, 42);
			}
			// The per-skill cap can only lower the base. Non-domain TREASURY_VOLLEY gives min(120,
			// 170) = 120, and the domain-pulse rain gives min(220, min(210, 42)) = 42.
			return Math.min(base, skillCap);
		}

		// How many more projectiles may spawn, bounded both globally and per caster.
		private int remainingSpawnBudget(ServerPlayer caster) {
			boolean domain = GilgameshPortalSkillSystem.isDomainEmpowered(caster);
			int globalCapBase = domain ? 560 : 320;
			int perCasterCapBase = domain ? 180 : 90;
			int globalCapForSkill;
			switch (skill) {
				case GATE_SHOT:
					globalCapForSkill = domain ? 64 : 40;
					break;
				case KINGS_ARSENAL:
					globalCapForSkill = domain ? 420 : 220;
					break;
				case RAIN_OF_TREASURES:
					globalCapForSkill = domain ? 360 : 200;
					break;
				case TREASURY_VOLLEY:
					globalCapForSkill = domain ? 260 : 170;
					break;
				case GATE_BARRAGE:
					globalCapForSkill = domain ? 320 : 170;
					break;
				case CHAIN_VOLLEY:
					globalCapForSkill = domain ? 260 : 150;
					break;
				default:
					globalCapForSkill = globalCapBase;
					break;
			}
			int skillGlobalCap = globalCapForSkill;
			int perCasterCapForSkill;
			switch (skill) {
				case GATE_SHOT:
					perCasterCapForSkill = domain ? 24 : 12;
					break;
				case KINGS_ARSENAL:
					perCasterCapForSkill = domain ? 160 : 76;
					break;
				case RAIN_OF_TREASURES:
					perCasterCapForSkill = domain ? 140 : 68;
					break;
				case TREASURY_VOLLEY:
					perCasterCapForSkill = domain ? 220 : 170;
					break;
				case GATE_BARRAGE:
					perCasterCapForSkill = domain ? 120 : 58;
					break;
				case CHAIN_VOLLEY:
					perCasterCapForSkill = domain ? 110 : 52;
					break;
				default:
					perCasterCapForSkill = perCasterCapBase;
					break;
			}
			int skillPerCasterCap = perCasterCapForSkill;
			// The domain-pulse rain caps further. Domain on gives global min(560, min(360, 220)) =
			// 220 and per caster min(180, min(140, 44)) = 44.
			if (domainPulse && skill == GilgameshSkill.RAIN_OF_TREASURES) {
				skillGlobalCap = Math.min(skillGlobalCap, 220);
				skillPerCasterCap = Math.min(skillPerCasterCap, 44);
			}
			// Each per-skill cap only lowers the base. Non-domain TREASURY_VOLLEY per caster is
			// min(90, 170) = 90.
			int globalCap = Math.min(globalCapBase, skillGlobalCap);
			int perCasterCap = Math.min(perCasterCapBase, skillPerCasterCap);
			// The global budget counts every tracked weapon from all casters, while the per-caster
			// budget counts only this caster's. The smaller remaining count wins, and neither goes
			// below 0.
			int globalRemaining = Math.max(0, globalCap - GilgameshPortalSkillSystem.ACTIVE_WEAPONS.size());
			int perCasterActive = 0;
			for (ActiveWeaponProjectile projectile : GilgameshPortalSkillSystem.ACTIVE_WEAPONS) {
				if (projectile.belongsTo(caster.m_20148_())) {
					perCasterActive++;
				}
			}
			int perCasterRemaining = Math.max(0, perCasterCap - perCasterActive);
			return Math.min(globalRemaining, perCasterRemaining);
		}

		// Rain shots fire in three columns of two stages each, staggered in time.
		private int rainStageDelay(GilgameshSkill skill, int shotIndex) {
			if (skill != GilgameshSkill.RAIN_OF_TREASURES) {
				return 0;
			}
			// The column repeats every six shots. For shotIndex 5, column 2 and stage 1 give 2 + 3
			// = 5 ticks, or 4 + 4 = 8 with domainPulse.
			int column = Math.floorMod(shotIndex / 2, 3);
			int stage = shotIndex & 1;
			int columnDelay = column * (domainPulse ? 2 : 1);
			int stageDelay = stage == 0 ? 0 : domainPulse ? 4 : 3;
			return columnDelay + stageDelay;
		}

		private void clearGates() {
			for (GateVisual gate : gates) {
				gate.discard();
			}
			gates.clear();
			// Pending shots are dropped with the gates, so nothing queued can still fire from a
			// discarded gate.
			pendingShots.clear();
		}

		private void beginGateCollapse() {
			// Repeat calls return here, so beginClosing runs only once per gate.
			if (closingGates) {
				return;
			}
			closingGates = true;
			for (GateVisual gate : gates) {
				gate.beginClosing(skill);
			}
		}

		private void beginPostCastCleanupHold() {
			// A hold starts only once, and not after the gates have begun closing.
			if (!closingGates && cleanupHoldTicks < 0) {
				cleanupHoldTicks = 12;
				scheduleCleanupOnce(12);
				return;
			}
		}

		private void scheduleCleanupOnce(int delayTicks) {
			if (cleanupScheduled) {
				return;
			}
			cleanupScheduled = true;
			GilgameshPortalSkillSystem.scheduleCastCleanup(level, castInstanceId, delayTicks);
		}

		private void forceStopAndScheduleCleanup() {
			// This resolves to 4.
			cleanupHoldTicks = Math.max(0, 4);
			// Marking it scheduled keeps scheduleCleanupOnce from adding a second cleanup, because
			// this path pulls the existing one forward instead.
			cleanupScheduled = true;
			GilgameshPortalSkillSystem.rescheduleCastCleanupSooner(level, castInstanceId, 4);
			clearGates();
			finished = true;
		}

		/**
		 * Unlike forceStopAndScheduleCleanup, this schedules no cleanup and leaves the hold ticks
		 * untouched.
		 */
		private void forceDiscardNow() {
			clearGates();
			finished = true;
		}

		private boolean belongsToCast(ServerLevel level, long castInstanceId) {
			// The level is compared by identity, so the same cast id in another level does not
			// match.
			return this.level == level && this.castInstanceId == castInstanceId;
		}

		private int prefireLeadTicks(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 4;
					break;
				case KINGS_ARSENAL:
					ticks = 4;
					break;
				case RAIN_OF_TREASURES:
					ticks = 3;
					break;
				case TREASURY_VOLLEY:
					ticks = 5;
					break;
				case GATE_BARRAGE:
					ticks = 1;
					break;
				case CHAIN_VOLLEY:
					ticks = 1;
					break;
				default:
					ticks = 1;
					break;
			}
			return ticks;
		}

		private int windupTicksFor(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 14;
					break;
				case KINGS_ARSENAL:
					ticks = 14;
					break;
				case RAIN_OF_TREASURES:
					// The domain-pulse rain winds up in 4 ticks instead of 11.
					ticks = domainPulse ? 4 : 11;
					break;
				case TREASURY_VOLLEY:
					ticks = 26;
					break;
				case GATE_BARRAGE:
					ticks = 5;
					break;
				case CHAIN_VOLLEY:
					ticks = 5;
					break;
				default:
					// Only skills not listed use the enum's own windup. Listed skills ignore it.
					ticks = skill.windupTicks;
					break;
			}
			return ticks;
		}

		private int waveTelegraphLeadTicks(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 3;
					break;
				case KINGS_ARSENAL:
					ticks = 3;
					break;
				case RAIN_OF_TREASURES:
					ticks = domainPulse ? 1 : 2;
					break;
				case TREASURY_VOLLEY:
					ticks = 6;
					break;
				case GATE_BARRAGE:
					ticks = 1;
					break;
				case CHAIN_VOLLEY:
					ticks = 1;
					break;
				default:
					ticks = 0;
					break;
			}
			return ticks;
		}

		private int postCastTailTicks(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 16;
					break;
				case KINGS_ARSENAL:
					ticks = 14;
					break;
				case RAIN_OF_TREASURES:
					ticks = domainPulse ? 6 : 10;
					break;
				case TREASURY_VOLLEY:
					ticks = 20;
					break;
				case GATE_BARRAGE:
					ticks = 5;
					break;
				case CHAIN_VOLLEY:
					ticks = 6;
					break;
				default:
					ticks = 8;
					break;
			}
			return ticks;
		}

		private static float styleVolume(GilgameshSkill skill) {
			float volume;
			switch (skill) {
				case GATE_SHOT:
					volume = 0.62F;
					break;
				case KINGS_ARSENAL:
					volume = 0.58F;
					break;
				case RAIN_OF_TREASURES:
					volume = 0.48F;
					break;
				case TREASURY_VOLLEY:
					volume = 0.62F;
					break;
				case GATE_BARRAGE:
					volume = 0.38F;
					break;
				case CHAIN_VOLLEY:
					volume = 0.34F;
					break;
				default:
					volume = 0.42F;
					break;
			}
			return volume;
		}

		private static float stylePitch(GilgameshSkill skill) {
			float pitch;
			switch (skill) {
				case GATE_SHOT:
					pitch = 1.55F;
					break;
				case KINGS_ARSENAL:
					pitch = 0.92F;
					break;
				case RAIN_OF_TREASURES:
					pitch = 1.35F;
					break;
				case TREASURY_VOLLEY:
					pitch = 0.78F;
					break;
				case GATE_BARRAGE:
					pitch = 1.48F;
					break;
				case CHAIN_VOLLEY:
					pitch = 1.08F;
					break;
				default:
					pitch = 1.42F;
					break;
			}
			return pitch;
		}

		private static SoundEvent styleTelegraphAccent(GilgameshSkill skill) {
			SoundEvent sound;
			switch (skill) {
				case GATE_SHOT:
					sound = SoundEvents.f_12516_;
					break;
				case KINGS_ARSENAL:
					sound = SoundEvents.f_12376_;
					break;
				case RAIN_OF_TREASURES:
					sound = SoundEvents.f_215671_;
					break;
				case TREASURY_VOLLEY:
					sound = SoundEvents.f_11739_;
					break;
				case GATE_BARRAGE:
					sound = SoundEvents.f_11842_;
					break;
				case CHAIN_VOLLEY:
					sound = SoundEvents.f_144052_;
					break;
				default:
					sound = SoundEvents.f_144243_;
					break;
			}
			return sound;
		}

		private static float styleAccentPitch(GilgameshSkill skill) {
			float pitch;
			switch (skill) {
				case GATE_SHOT:
					pitch = 1.75F;
					break;
				case KINGS_ARSENAL:
					pitch = 0.7F;
					break;
				case RAIN_OF_TREASURES:
					pitch = 1.65F;
					break;
				case TREASURY_VOLLEY:
					pitch = 0.72F;
					break;
				case GATE_BARRAGE:
					pitch = 1.45F;
					break;
				case CHAIN_VOLLEY:
					pitch = 1.1F;
					break;
				default:
					pitch = 1.9F;
					break;
			}
			return pitch;
		}

		private static SoundEvent styleBatteryFireSound(GilgameshSkill skill) {
			SoundEvent sound;
			switch (skill) {
				case GATE_SHOT:
					sound = SoundEvents.f_11847_;
					break;
				case KINGS_ARSENAL:
					sound = SoundEvents.f_11913_;
					break;
				case RAIN_OF_TREASURES:
					sound = SoundEvents.f_11705_;
					break;
				case TREASURY_VOLLEY:
					sound = SoundEvents.f_12558_;
					break;
				case GATE_BARRAGE:
					sound = SoundEvents.f_11847_;
					break;
				case CHAIN_VOLLEY:
					sound = SoundEvents.f_12520_;
					break;
				default:
					sound = SoundEvents.f_11705_;
					break;
			}
			return sound;
		}

		private static float styleBatteryVolume(GilgameshSkill skill) {
			float volume;
			switch (skill) {
				case GATE_SHOT:
					volume = 0.58F;
					break;
				case KINGS_ARSENAL:
					volume = 0.4F;
					break;
				case RAIN_OF_TREASURES:
					volume = 0.46F;
					break;
				case TREASURY_VOLLEY:
					volume = 0.65F;
					break;
				case GATE_BARRAGE:
					volume = 0.48F;
					break;
				case CHAIN_VOLLEY:
					volume = 0.32F;
					break;
				default:
					volume = 0.55F;
					break;
			}
			return volume;
		}

		private static float styleBatteryPitch(GilgameshSkill skill, int waveIndex) {
			float pitch;
			switch (skill) {
				case GATE_SHOT:
					// Pitch rises without limit as waves go on. GATE_BARRAGE at wave 10 is 1.22 +
					// 0.35 = 1.57.
					pitch = 1.35F + 0.02F * waveIndex;
					break;
				case KINGS_ARSENAL:
					pitch = 0.6F + 0.02F * waveIndex;
					break;
				case RAIN_OF_TREASURES:
					pitch = 1.15F + 0.015F * waveIndex;
					break;
				case TREASURY_VOLLEY:
					pitch = 0.66F + 0.01F * waveIndex;
					break;
				case GATE_BARRAGE:
					pitch = 1.22F + 0.035F * waveIndex;
					break;
				case CHAIN_VOLLEY:
					pitch = 0.88F + 0.025F * waveIndex;
					break;
				default:
					pitch = 0.9F + 0.03F * waveIndex;
					break;
			}
			return pitch;
		}

		private Vec3 previewAimDirection(ServerPlayer caster, Vec3 portal, LivingEntity focus, int waveIndex,
				int portalIndex, int localShot) {
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 aimPoint = aimPointFor(caster, portal, focus);
			Vec3 cachedAim = gateAimPoint(portalIndex);
			// A cached gate aim replaces the live aim only for GATE_SHOT, RAIN_OF_TREASURES or a
			// domain pulse. Other skills track the target each time.
			if (cachedAim != null
					&& (skill == GilgameshSkill.GATE_SHOT || skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse)) {
				aimPoint = cachedAim;
			}
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				aimPoint = aimPoint.m_82549_(rainClusterOffset(waveIndex, portalIndex, localShot));
			}
			Vec3 dir = aimPoint.m_82546_(portal);
			// A portal sitting on its aim point would give a zero vector that cannot be
			// normalized, so the caster's look direction is used instead.
			if (dir.m_82556_() < 0.0001) {
				dir = look;
			}
			dir = dir.m_82541_();
			// Rain and gate shots are tilted downward toward the ground.
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				dir = new Vec3(dir.f_82479_, dir.f_82480_ - 0.24, dir.f_82481_).m_82541_();
			} else if (skill == GilgameshSkill.GATE_SHOT) {
				// Horizontal parts shrink to 0.22 before the drop. A flat (1, 0, 0) becomes about
				// (0.53, -0.85, 0), while rain turns it into about (0.97, -0.23, 0).
				dir = new Vec3(dir.f_82479_ * 0.22, dir.f_82480_ - 0.35, dir.f_82481_ * 0.22).m_82541_();
			}
			return dir;
		}

		private Vec3 aimPointFor(ServerPlayer caster, Vec3 portal, LivingEntity focus) {
			Vec3 look = caster.m_20154_().m_82541_();
			// Only a living focus is aimed at. Rain and gate shots aim just above its feet, and
			// other skills aim 15% of its height above its bounding-box centre.
			if (focus != null && focus.m_6084_()) {
				if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
					return new Vec3(focus.m_20185_(), focus.m_20186_() + 0.08, focus.m_20189_());
				}
				if (skill == GilgameshSkill.GATE_SHOT) {
					return new Vec3(focus.m_20185_(), focus.m_20186_() + 0.05, focus.m_20189_());
				}
				double yOffset = 0.15;
				return focus.m_20191_().m_82399_().m_82520_(0.0, focus.m_20206_() * yOffset, 0.0);
			}
			// Without a focus, the aim lies 24 blocks ahead plus half a block per base shot per
			// wave.
			double forward = 24.0 + skill.shotsPerWave * 0.5;
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				return caster.m_146892_().m_82549_(look.m_82490_(forward)).m_82520_(0.0, -2.8, 0.0);
			}
			if (skill == GilgameshSkill.GATE_SHOT) {
				Vec3 eye = caster.m_146892_();
				Vec3 end = eye.m_82549_(look.m_82490_(60.0));
				// The ray stops on collider blocks and ignores fluids. A miss aims at the full
				// 60-block end point.
				BlockHitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, caster));
				return (hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_()).m_82520_(0.0, 0.05, 0.0);
			}
			return caster.m_146892_().m_82549_(look.m_82490_(forward));
		}

		// Deterministic spread for rain shots: three columns, two heights, small jitter.
		private Vec3 rainClusterOffset(int waveIndex, int portalIndex, int localShot) {
			// Column runs -1..1, shifted by portalIndex so neighbouring portals start in different
			// columns.
			int column = Math.floorMod(localShot / 2 + portalIndex, 3) - 1;
			int stage = localShot & 1;
			double side = column * 0.7;
			double down = stage == 0 ? -0.35 : -1.05;
			// The jitter steps are fixed: X within -0.10..0.10 and Z within -0.14..0.14. Wave 0,
			// portal 0, shot 0 gives (-0.80, -0.35, -0.14).
			double jitterX = (Math.floorMod(waveIndex * 13 + portalIndex * 7 + localShot * 3, 5) - 2) * 0.05;
			double jitterZ = (Math.floorMod(waveIndex * 11 + portalIndex * 5 + localShot * 9, 5) - 2) * 0.07;
			return new Vec3(side + jitterX, down, jitterZ);
		}
	}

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
			// A delay of 0 or less is raised to 1, so a shot always waits at least one tick.
			this.delayTicks = Math.max(1, delayTicks);
			this.portalPos = portalPos;
			this.targetId = targetId;
			this.waveIndex = waveIndex;
			this.portalIndex = portalIndex;
			this.localShot = localShot;
			this.hardLock = hardLock;
		}

		/**
		 * Every phase before ACTIVE_FLIGHT counts as queued.
		 */
		private boolean isQueued() {
			return phase != PendingShotPhase.ACTIVE_FLIGHT;
		}
	}

	/**
	 * Shots move through these phases in declaration order.
	 */
	private enum PendingShotPhase {
		PRIME,
		EMERGE,
		RELEASE,
		ACTIVE_FLIGHT
	}

	private static final class GateVisual {

		private enum GateAnimState {
			SPAWN_OPEN(0),
			IDLE(1),
			PRE_FIRE(2),
			EMERGE(3),
			RELEASE(4),
			RECOVER(5),
			CLOSING(6);

			/**
			 * This id is what the gate entity receives, so renumbering changes what the entity is
			 * told.
			 */
			private final int id;

			GateAnimState(int id) {
				this.id = id;
			}
		}
		private final ServerLevel level;
		private final GilgameshGateEntity anchor;
		private final int index;
		private GateAnimState animState = GateAnimState.SPAWN_OPEN;
		private int animStateTicks;
		private Vec3 aimDir = new Vec3(0.0, 0.0, 1.0);
		private int ageTicks;
		private int closeTicks;
		private int closeDurationTicks = 6;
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
			this.level = level;
			this.anchor = anchor;
			this.index = index;
		}

		// Spawns a fully collapsed gate entity that later animates open.
		private static GateVisual create(ServerLevel level, Vec3 pos, int index) {
			GilgameshGateEntity anchor = new GilgameshGateEntity((EntityType) JujutsucraftaddonModEntities.GILGAMESH_GATE.get(),
					level);
			anchor.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
			// The scale starts at 0.01 rather than 0, with aperture and open progress at 0, so the
			// gate opens from almost nothing.
			anchor.setPortalScale(0.01F);
			anchor.setPortalIntensity(0.15F);
			anchor.setPortalStyle(0);
			anchor.setPortalAperture(0.0F);
			anchor.setPortalOpenProgress(0.0F);
			anchor.setPortalIrisOpen(0.0F);
			anchor.setPortalFirePulse(0.0F);
			anchor.setPortalDepth(0.0F);
			anchor.setPortalAnimState(GateAnimState.SPAWN_OPEN.id);
			// A lifetime of 500 is stored in the entity's persistent data before it is added to
			// the level.
			anchor.getPersistentData().m_128405_("jjkuTemporaryDuration", 500);
			// The entity is in the world before the wrapper exists. A failure after this point
			// would leave the entity without a GateVisual.
			level.m_7967_(anchor);
			return new GateVisual(level, anchor, index);
		}
	}
}
