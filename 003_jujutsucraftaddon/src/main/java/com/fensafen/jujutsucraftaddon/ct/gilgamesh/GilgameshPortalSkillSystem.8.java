package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.entity.TechniqueBossCasterBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {

    /**
     * A shot queued at one gate, counting down delayTicks before it moves through its phases to
     * active flight.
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

        private PendingShot(int delayTicks, Vec3 portalPos, UUID targetId,
                            int waveIndex, int portalIndex, int localShot, boolean hardLock) {
            // A zero or negative delay is raised to 1 tick.
            this.delayTicks = Math.max(1, delayTicks);
            this.portalPos = portalPos;
            this.targetId = targetId;
            this.waveIndex = waveIndex;
            this.portalIndex = portalIndex;
            this.localShot = localShot;
            this.hardLock = hardLock;
        }

        /**
         * Every phase except ACTIVE_FLIGHT counts as queued, so primed and waiting shots hold the
         * cast open and use up the pending cap.
         */
        private boolean isQueued() {
            return phase != PendingShotPhase.ACTIVE_FLIGHT;
        }
    }

    /**
     * One caster's portal cast: windup, then timed waves that queue shots, then a hold and gate
     * collapse until finished.
     */
    private static final class ActivePortalCast {
        private final ServerLevel level;
        private final UUID casterId;
        private final GilgameshSkill skill;
        private final List<GateVisual> gates = new ArrayList<>();
        private final List<PendingShot> pendingShots = new ArrayList<>();
        private Vec3[] gateAimPointCache = new Vec3[0];

        private boolean domainPulse;
        private int tick;
        private int firedWaves;
        /**
         * -1 means no hold is scheduled; 0 or more counts down to the start of gate collapse.
         */
        private int cleanupHoldTicks = -1;
        private boolean closingGates;
        private boolean finished;

        private void tick() {
            tick++;
            ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(level, casterId);
            // If the caster can't be resolved, fails m_6084_, or is in another level, the cast
            // ends in this tick and the remaining steps are skipped.
            if (caster == null || !caster.m_6084_() || caster.m_9236_() != level) {
                scheduleCleanupOnce(12);
                clearGates();
                finished = true;
                return;
            }
            // Gates and queued shots are advanced before the closing and hold checks, so shots
            // already queued keep running while the gates hold or collapse.
            ensureGates(caster);
            updateGates(caster);
            tickPendingShots(caster);

            // Once closing, the cast finishes only when every gate is gone and no shot is still
            // queued.
            if (closingGates) {
                if (gates.isEmpty() && !hasQueuedShots()) {
                    finished = true;
                }
                return;
            }

            // The hold delays the collapse; collapse begins on the tick it reaches 0, and the cast
            // ends at once if no gates remain.
            if (cleanupHoldTicks >= 0) {
                if (cleanupHoldTicks > 0) {
                    cleanupHoldTicks--;
                    return;
                }
                beginGateCollapse();
                if (gates.isEmpty()) {
                    finished = true;
                }
                return;
            }
            renderSkillSpecificTelegraphFlavor(caster);
            if (skill == GilgameshSkill.KINGS_ARSENAL) {
                renderKingsLockMarker(caster);
            }

            int windup = configuredWindupTicks();
            // Windup covers ticks 1 to windup, with intensity rising 0.02 per tick from 0.35; e.g.
            // a 20-tick windup ends at 0.75.
            if (tick <= windup) {
                renderPortalTelegraph(caster, 0.35 + tick * 0.02, true);
                return;
            }

            // local starts at 1 after the windup, so the first wave fires at local ==
            // waveInterval, not at once.
            int local = tick - windup;
            int telegraphLead = waveTelegraphLeadTicks(skill);
            int waveInterval = configuredWaveIntervalTicks();
            int totalWaves = configuredWaves();
            if (telegraphLead > 0 && firedWaves < totalWaves) {
                // ticksToWave runs from waveInterval down to 1 and is never 0, so the accent fires
                // exactly telegraphLead ticks before a wave; e.g. interval 10, lead 3 fires at
                // local 7, 17, 27.
                int ticksToWave = waveInterval - (local % waveInterval);
                if (ticksToWave == telegraphLead) {
                    renderPortalTelegraph(caster, 0.82, false);
                }
            }
            if (local % waveInterval == 0 && firedWaves < totalWaves) {
                firedWaves++;
                // Without a lead telegraph, the full-intensity telegraph plays on the wave tick
                // itself.
                if (telegraphLead <= 0) {
                    renderPortalTelegraph(caster, 1.0, false);
                }
                renderMuzzleFlash(caster, firedWaves);
                launchWaveWeapons(caster, firedWaves);
            }
            // Cleanup starts only after every wave has fired, no shot is still queued, and the
            // tail has passed; e.g. 3 waves, interval 10, tail 15 needs local above 45.
            if (firedWaves >= totalWaves && !hasQueuedShots()
                    && local > totalWaves * waveInterval + postCastTailTicks(skill)) {
                beginPostCastCleanupHold();
            }
        }

        private void renderPortalTelegraph(ServerPlayer caster, double intensity, boolean chargePhase) {
            Vec3[] portals = gatePositions(caster);
            for (int portalIdx = 0; portalIdx < portals.length; portalIdx++) {
                Vec3 portal = portals[portalIdx];
                boolean rainLike = skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse;
                boolean giantShot = skill == GilgameshSkill.GATE_SHOT;
                boolean treasuryWall = skill == GilgameshSkill.TREASURY_VOLLEY;
                // TREASURY_VOLLEY draws only a rotating subset of gates: every 4th while charging
                // and every 3rd after, shifted by tick.
                if (treasuryWall && ((portalIdx + tick) % (chargePhase ? 4 : 3)) != 0) {
                    continue;
                }
                level.m_8767_(ParticleTypes.f_123760_, portal.f_82479_, portal.f_82480_,
                        portal.f_82481_, giantShot ? (chargePhase ? 18 : 34) : (treasuryWall ? (chargePhase ? 2 : 4) : (rainLike ? (chargePhase ? 8 : 14) : (chargePhase ? 12 : 24))),
                        giantShot ? 0.32 : (treasuryWall ? 0.06 : (rainLike ? 0.12 : 0.20)), giantShot ? 0.24 : (treasuryWall ? 0.06 : (rainLike ? 0.12 : 0.30)), giantShot ? 0.32 : (treasuryWall ? 0.06 : (rainLike ? 0.12 : 0.20)),
                        (giantShot ? 0.025 : (treasuryWall ? 0.010 : (rainLike ? 0.012 : 0.020))) + intensity * (giantShot ? 0.040 : (treasuryWall ? 0.012 : (rainLike ? 0.018 : 0.030))));
                level.m_8767_(ParticleTypes.f_123810_, portal.f_82479_, portal.f_82480_,
                        portal.f_82481_, giantShot ? (chargePhase ? 4 : 9) : (treasuryWall ? 1 : (rainLike ? (chargePhase ? 1 : 2) : (chargePhase ? 2 : 5))), giantShot ? 0.18 : (treasuryWall ? 0.03 : (rainLike ? 0.06 : 0.12)),
                        giantShot ? 0.14 : (treasuryWall ? 0.03 : (rainLike ? 0.08 : 0.16)), giantShot ? 0.18 : (treasuryWall ? 0.03 : (rainLike ? 0.06 : 0.12)), 0);
                // For TREASURY_VOLLEY only every 6th gate gets a ring.
                if (!treasuryWall || (portalIdx % 6) == 0) {
                    renderGoldenPortalRing(portal, giantShot ? (chargePhase ? 1.55 : 2.25) : (chargePhase ? 0.55 : 0.72),
                        intensity, chargePhase);
                }

                if (rainLike && !chargePhase) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.86f, 0.18f), 0.85F),
                            portal.f_82479_, portal.f_82480_ - 0.12, portal.f_82481_, 4, 0.08, 0.04, 0.08, 0);
                }
            }
            // The GATE_SHOT strike marker uses the first cached aim point and is skipped while the
            // cache is empty or that slot is null.
            if (skill == GilgameshSkill.GATE_SHOT && gateAimPointCache.length > 0 && gateAimPointCache[0] != null) {
                Vec3 strike = gateAimPointCache[0];
                double ringR = chargePhase ? (1.25 + intensity * 0.55) : (1.85 + intensity * 0.90);
                renderGoldenPortalRing(strike.m_82520_(0, 0.05, 0), ringR, intensity * 1.15, chargePhase);
                if (!chargePhase) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.82f, 0.16f), 1.45F),
                            strike.f_82479_, strike.f_82480_ + 0.04, strike.f_82481_, 12, 0.36, 0.02, 0.36, 0.01);
                    level.m_8767_(ParticleTypes.f_123747_, strike.f_82479_, strike.f_82480_ + 0.05, strike.f_82481_,
                            1, 0.0, 0.0, 0.0, 0.0);
                } else if ((tick & 1) == 0) {
                    level.m_8767_(ParticleTypes.f_175830_, strike.f_82479_, strike.f_82480_ + 0.05, strike.f_82481_,
                            4, 0.25, 0.02, 0.25, 0.01);
                }
            }
            // Sounds play only on non-charge telegraphs, so the windup stays silent.
            if (!chargePhase) {
                level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11859_, SoundSource.PLAYERS, styleVolume(skill), stylePitch(skill));
                level.m_5594_(null, caster.m_20183_(), styleTelegraphAccent(skill), SoundSource.PLAYERS, 0.35F, styleAccentPitch(skill));
            }
        }

        private void renderMuzzleFlash(ServerPlayer caster, int waveIndex) {
            Vec3[] portals = gatePositions(caster);
            int shotsPerWave = effectiveShotsPerWave(caster);
            Vec3 look = caster.m_20154_().m_82541_();
            for (int portalIdx = 0; portalIdx < portals.length; portalIdx++) {
                Vec3 portal = portals[portalIdx];
                boolean rainLike = skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse;
                boolean giantShot = skill == GilgameshSkill.GATE_SHOT;
                boolean treasuryWall = skill == GilgameshSkill.TREASURY_VOLLEY;
                // TREASURY_VOLLEY flashes alternate gates from wave to wave.
                if (treasuryWall && ((portalIdx + waveIndex) % 2) != 0) {
                    continue;
                }
                // Rain-style bursts sit just below the gate; other bursts sit 0.65 blocks along
                // the caster's look.
                Vec3 burst = rainLike ? portal.m_82520_(0.0, -0.18, 0.0) : portal.m_82549_(look.m_82490_(0.65));
                level.m_8767_(ParticleTypes.f_123797_, burst.f_82479_, burst.f_82480_,
                        burst.f_82481_, giantShot ? 22 : (treasuryWall ? 3 : (rainLike ? (4 + Math.min(12, shotsPerWave / 2)) : (7 + Math.min(24, shotsPerWave)))),
                    giantShot ? 0.38 : (treasuryWall ? 0.09 : (rainLike ? 0.14 : 0.25)), giantShot ? 0.28 : (treasuryWall ? 0.06 : (rainLike ? 0.10 : 0.25)), giantShot ? 0.38 : (treasuryWall ? 0.09 : (rainLike ? 0.14 : 0.25)),
                    giantShot ? 0.16 : (treasuryWall ? 0.05 : (rainLike ? 0.06 : 0.12)));
                level.m_8767_(giantShot ? ParticleTypes.f_123744_ : (rainLike ? ParticleTypes.f_175830_ : ParticleTypes.f_123744_), burst.f_82479_, burst.f_82480_,
                    burst.f_82481_, giantShot ? 14 : (treasuryWall ? 2 : (rainLike ? Math.max(1, shotsPerWave / 4) : Math.max(2, shotsPerWave / 2))), giantShot ? 0.12 : (treasuryWall ? 0.03 : (rainLike ? 0.05 : 0.08)),
                    giantShot ? 0.10 : (treasuryWall ? 0.03 : (rainLike ? 0.04 : 0.08)), giantShot ? 0.12 : (treasuryWall ? 0.03 : (rainLike ? 0.05 : 0.08)),
                    giantShot ? 0.03 : (treasuryWall ? 0.01 : (rainLike ? 0.02 : 0.01)));
                level.m_8767_(ParticleTypes.f_123747_, burst.f_82479_, burst.f_82480_,
                        burst.f_82481_, 1, 0, 0, 0, 0);
                level.m_8767_(new DustParticleOptions(new Vector3f(0.98f, 0.83f, 0.2f), 1.25F),
                    burst.f_82479_, burst.f_82480_, burst.f_82481_, giantShot ? 16 : (rainLike ? 5 : 8), giantShot ? 0.14 : (rainLike ? 0.06 : 0.10), giantShot ? 0.10 : (rainLike ? 0.05 : 0.10), giantShot ? 0.14 : (rainLike ? 0.06 : 0.10), 0.01);
                if (skill == GilgameshSkill.CHAIN_VOLLEY) {
                    level.m_8767_(ParticleTypes.f_123766_, burst.f_82479_, burst.f_82480_,
                            burst.f_82481_, 2, 0.10, 0.05, 0.10, 0);
                } else if (skill == GilgameshSkill.KINGS_ARSENAL) {
                    level.m_8767_(ParticleTypes.f_123762_, burst.f_82479_, burst.f_82480_,
                            burst.f_82481_, 2, 0.12, 0.08, 0.12, 0.01);
                } else if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.88f, 0.2f), 0.95F), burst.f_82479_,
                            burst.f_82480_ - 0.15, burst.f_82481_, 2, 0.04, 0.18, 0.04, 0.005);
                }
            }
            if (skill == GilgameshSkill.GATE_SHOT && gateAimPointCache.length > 0 && gateAimPointCache[0] != null) {
                Vec3 strike = gateAimPointCache[0];
                level.m_8767_(ParticleTypes.f_123813_, strike.f_82479_, strike.f_82480_ + 0.08,
                        strike.f_82481_, 2, 0.10, 0.03, 0.10, 0.02);
                level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.84f, 0.18f), 1.6F),
                        strike.f_82479_, strike.f_82480_ + 0.06, strike.f_82481_, 14, 0.45, 0.03, 0.45, 0.02);
            }
            level.m_5594_(null, caster.m_20183_(), styleBatteryFireSound(skill), SoundSource.PLAYERS,
                styleBatteryVolume(skill), styleBatteryPitch(skill, waveIndex));
        }

        private void launchWaveWeapons(ServerPlayer caster, int waveIndex) {
            Vec3[] portals = gatePositions(caster);
            LivingEntity focus = resolvePrimaryFocus(caster);
            boolean hardLock = skill == GilgameshSkill.KINGS_ARSENAL && isZTargetLocked(caster, focus);
            int shotBudget = effectiveShotsPerWave(caster);
            int pendingCap = pendingShotCap(caster);
            // Caps this wave by the room left under the pending cap, floored at 0; e.g. 24 per
            // wave, cap 40, 30 queued gives 10 shots, then further limited by the spawn budget.
            shotBudget = Math.min(shotBudget, Math.max(0, pendingCap - queuedShotCount()));
            int allowedBudget = Math.min(shotBudget, remainingSpawnBudget(caster));
            if (allowedBudget <= 0) {
                return;
            }
            // Spreads the budget over the gates, with the first rem gates taking one extra; e.g.
            // 10 shots over 4 gates gives 3, 3, 2, 2. With no gates the loop does not run and
            // nothing is queued.
            int base = allowedBudget / Math.max(1, portals.length);
            int rem = allowedBudget % Math.max(1, portals.length);
            for (int i = 0; i < portals.length; i++) {
                int shots = base + (i < rem ? 1 : 0);
                // Rain and domain pulses give each gate its own target; other skills aim every
                // gate at the focus, or at no one if there is no focus.
                UUID gateTargetId = (skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse) ? gateTargetId(i)
                        : (focus == null ? null : focus.m_20148_());
                int serialSpacing = perGateSerialSpacing(skill);
                for (int s = 0; s < shots; s++) {
                    // The delay is the sum of a per-gate micro delay, a rain stage delay, and
                    // serial spacing for each later shot from the same gate.
                    int delay = microDelayFor(skill, i, s) + rainStageDelay(skill, s) + (s * serialSpacing);
                    if (skill == GilgameshSkill.GATE_SHOT) {
                        // The first shot of the first gate fires almost at once; all others follow staggered.
                        if (i == 0 && s == 0) {
                            delay = Math.min(delay, 1);
                        } else {
                            // The extra stagger is 4 plus at most 6; e.g. gate 1, shot 0 adds 6.
                            delay += 4 + Math.min(6, i * 2 + s);
                        }
                    }
                    pendingShots.add(new PendingShot(delay, portals[i], gateTargetId, waveIndex, i, s, hardLock));
                }
            }
        }

        private void renderGoldenPortalRing(Vec3 center, double radius, double intensity, boolean chargePhase) {
            int points = chargePhase ? 10 : 16;
            // The ring turns 0.18 rad per tick and its phase repeats every 40 ticks.
            double phase = (tick % 40) * 0.18;
            for (int i = 0; i < points; i++) {
                double angle = (Math.PI * 2.0 * i / points) + phase;
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                double y = center.f_82480_ + (chargePhase ? (0.03 * Math.sin(angle * 2.0)) : 0.0);
                level.m_8767_(new DustParticleOptions(
                        chargePhase ? new Vector3f(0.95f, 0.67f, 0.10f) : new Vector3f(1f, 0.88f, 0.22f),
                        (float) (0.80 + intensity * 0.65)), x, y, z, 1, 0, 0, 0, 0);
            }
            if (!chargePhase) {
                level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_,
                        center.f_82481_, 3, 0.18, 0.18, 0.18, 0.02);
            }
        }

        private ActiveWeaponProjectile spawnWeaponFromPortal(ServerPlayer caster, Vec3 portal, LivingEntity focus,
                                                    int waveIndex, int portalIndex, int localShot, boolean hardLock) {
            // This overload passes null for the extra position argument.
            return spawnWeaponFromPortal(caster, portal, null, focus, waveIndex, portalIndex, localShot, hardLock);
        }

    }
}
