package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.entity.EmbeddedWeaponEntity;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
    /**
     * CONFIG and DOMAIN skills carry zero portals, shots and waves, so code sizing a volley from
     * these fields gets nothing for them.
     */
    public enum GilgameshSkillType {
        ATTACK,
        CONFIG,
        DOMAIN
    }

    public enum GilgameshSkill {
        /**
         * Arguments are slot, name, type, portals, shots per wave, waves, ticks between waves. For
         * example, GATE_BARRAGE fires 3 waves of 7 shots, 4 ticks apart, 21 shots in all.
         */
        GATE_SHOT(3, "Gate Shot", GilgameshSkillType.ATTACK, 2, 3, 2, 6),
        GATE_BARRAGE(4, "Gate Barrage", GilgameshSkillType.ATTACK, 3, 7, 3, 4),
        CHAIN_VOLLEY(5, "Chain Volley", GilgameshSkillType.ATTACK, 3, 10, 4, 3),
        RAIN_OF_TREASURES(6, "Rain of Treasures", GilgameshSkillType.ATTACK, 4, 12, 5, 3),
        KINGS_ARSENAL(10, "King's Arsenal", GilgameshSkillType.ATTACK, 4, 16, 6, 2),
        TREASURY_VOLLEY(11, "Treasury Volley", GilgameshSkillType.ATTACK, 150, 1, 1, 1),
        PORTAL_PATTERN(15, "Portal Side", GilgameshSkillType.CONFIG, 0, 0, 0, 0),
        GATE_OF_BABYLON_DOMAIN(20, "Gate of Babylon", GilgameshSkillType.DOMAIN, 0, 0, 0, 0);

        public final int slot;
        public final String displayName;
        public final GilgameshSkillType type;
        public final int portalCount;
        public final int shotsPerWave;
        public final int waves;
        public final int waveIntervalTicks;
        public final int windupTicks;

        /**
         * The constructor never sets windupTicks from an argument, so every skill has the same
         * 8-tick windup.
         */
        GilgameshSkill(int slot, String displayName, GilgameshSkillType type, int portalCount, int shotsPerWave, int waves, int waveIntervalTicks) {
            this.slot = slot;
            this.displayName = displayName;
            this.type = type;
            this.portalCount = portalCount;
            this.shotsPerWave = shotsPerWave;
            this.waves = waves;
            this.waveIntervalTicks = waveIntervalTicks;
            this.windupTicks = 8;
        }

        /**
         * Linear scan over the values. Returns null when no skill uses the slot, so callers must
         * null-check. The slots shown are unique, so the first match is the only match.
         */
        public static GilgameshSkill fromSlot(int slot) {
            for (GilgameshSkill skill : values()) {
                if (skill.slot == slot) {
                    return skill;
                }
            }
            return null;
        }
    }

    private enum WeaponArchetype {
        SWORD,
        SPEAR,
        AXE,
        HEAVY_BLADE
    }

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
        int trailCount
    ) {
    }

    private static final class EmbeddedWeaponRemnant {
        private final ServerLevel level;
        private final UUID casterId;
        private final long castInstanceId;
        private final EmbeddedWeaponEntity item;
        private final GilgameshSkill sourceSkill;
        private final WeaponArchetype archetype;
        private final boolean signatureDrop;
        private int lifeTicks;
        private long keepAliveUntilTick;
        private boolean finished;

        private EmbeddedWeaponRemnant(ServerLevel level, UUID casterId, long castInstanceId, EmbeddedWeaponEntity item, GilgameshSkill sourceSkill, WeaponArchetype archetype, int lifeTicks, boolean signatureDrop, long keepAliveUntilTick) {
            this.level = level;
            this.casterId = casterId;
            this.castInstanceId = castInstanceId;
            this.item = item;
            this.sourceSkill = sourceSkill;
            this.archetype = archetype;
            this.signatureDrop = signatureDrop;
            // Lifetime is clamped to at least 1 and the keep-alive tick to at least 0, so even a
            // zero or negative lifetime lasts one tick.
            this.lifeTicks = Math.max(1, lifeTicks);
            this.keepAliveUntilTick = Math.max(0L, keepAliveUntilTick);
        }

        private void tick() {
            if (this.finished) {
                return;
            }
            this.lifeTicks--;
            long now = this.level.m_46467_();
            // While the keep-alive tick is still ahead, the life counter is pinned at 1 instead of
            // expiring. On the first tick after it passes, the counter drops to 0 and the remnant
            // is discarded.
            if (this.keepAliveUntilTick > now && this.lifeTicks <= 0) {
                this.lifeTicks = 1;
            }
            if (!this.item.m_6084_() || this.lifeTicks <= 0) {
                this.discard();
                return;
            }
            this.item.m_20242_(true);
            this.item.m_20256_(Vec3.f_82478_);
            // Fading starts in the last 24 ticks. For example, lifeTicks 12 gives fade 0.5.
            float fade = this.lifeTicks <= 24 ? this.lifeTicks / 24.0f : 1.0f;
            // The sine term keeps pulse between 0.5 and 1.0 times the base glow. Fade scales that
            // down to 0.65 at most. Adding the id offsets the sine phase between items.
            float pulse = embeddedWeaponBaseGlowFor(this.sourceSkill, this.signatureDrop) * (0.75f + 0.25f * (float)Math.sin((this.item.getEmbedAge() + this.item.m_19879_()) * 0.2)) * (0.65f + 0.35f * fade);
            this.item.setFadeAlpha(Mth.m_14036_(fade, 0.0f, 1.0f));
            this.item.setGlowPulse(Mth.m_14036_(pulse, 0.0f, 1.5f));
            // This is true when lifeTicks is a multiple of 8. While pinned at 1 by keep-alive, it
            // never holds, so no particles spawn then.
            if ((this.lifeTicks & 7) == 0) {
                Vec3 p = this.item.m_20182_();
                if (this.sourceSkill == GilgameshSkill.GATE_SHOT || this.sourceSkill == GilgameshSkill.KINGS_ARSENAL) {
                    this.level.m_8767_(new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.16f), this.sourceSkill == GilgameshSkill.GATE_SHOT ? 0.85f : 0.55f), p.f_82479_, p.f_82480_ + 0.03, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
                } else if (this.archetype == WeaponArchetype.SPEAR) {
                    this.level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_ + 0.02, p.f_82481_, 1, 0.01, 0.01, 0.01, 0.0);
                }
            }
        }

        private boolean isFinished() {
            return this.finished;
        }

        private boolean belongsTo(UUID playerId) {
            // A null id never matches.
            return playerId != null && playerId.equals(this.casterId);
        }

        private boolean belongsToCast(ServerLevel level, long castInstanceId) {
            // Levels are compared by reference, so the same cast id in another level is a separate
            // cast.
            return this.level == level && this.castInstanceId == castInstanceId;
        }

        /**
         * Keep-alive only ever moves later. It cannot revive a remnant that is already finished,
         * because tick returns early.
         */
        private void keepAliveUntil(long tick) {
            this.keepAliveUntilTick = Math.max(this.keepAliveUntilTick, tick);
            if (this.lifeTicks <= 0) {
                this.lifeTicks = 1;
            }
        }

        /**
         * Idempotent. The finished flag makes repeat calls no-ops, and the entity is only removed
         * if it is still reported alive.
         */
        private void discard() {
            if (this.finished) {
                return;
            }
            this.finished = true;
            if (this.item.m_6084_()) {
                this.item.m_146870_();
            }
        }
    }

    private static final class PendingCastCleanup {
        private final ServerLevel level;
        private final long castInstanceId;
        private long executeTick;

        private PendingCastCleanup(ServerLevel level, long castInstanceId, long executeTick) {
            this.level = level;
            this.castInstanceId = castInstanceId;
            this.executeTick = executeTick;
        }

        private void extendTo(long tick) {
            // Execution can be postponed but never brought forward.
            this.executeTick = Math.max(this.executeTick, tick);
        }

        private boolean ready() {
            return this.level.m_46467_() >= this.executeTick;
        }
    }

    private static final class ActiveWeaponProjectile {
        private final WeaponSpec spec;

        private static float yawFromDir(Vec3 dir) {
            // 57.29577951308232 is 180/π, turning the radian angle into degrees.
            return (float)(Mth.m_14136_(dir.f_82481_, dir.f_82479_) * 57.29577951308232) - 90.0f;
        }

        private static float pitchFromDir(Vec3 dir) {
            // Horizontal length, so the pitch reflects only elevation, not heading.
            double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
            return (float)(-(Mth.m_14136_(dir.f_82480_, h) * 57.29577951308232));
        }

        private Level.ExplosionInteraction blockExplosionInteraction() {
            // A zero or negative blast radius gives NONE, so spec values at or below zero never
            // use TNT-style interaction.
            if (this.spec.blastRadius <= 0.0f) {
                return Level.ExplosionInteraction.NONE;
            }
            return Level.ExplosionInteraction.TNT;
        }

        private static SoundEvent releaseSoundFor(GilgameshSkill skill) {
            return switch (skill) {
                case GATE_SHOT -> SoundEvents.f_11841_;
                case KINGS_ARSENAL -> SoundEvents.f_12558_;
                case RAIN_OF_TREASURES -> SoundEvents.f_144243_;
                case GATE_BARRAGE -> SoundEvents.f_11845_;
                case CHAIN_VOLLEY -> SoundEvents.f_12520_;
                default -> SoundEvents.f_11705_;
            };
        }

        private static float releaseSoundVolume(GilgameshSkill skill) {
            return switch (skill) {
                case GATE_SHOT -> 0.2f;
                case KINGS_ARSENAL -> 0.22f;
                case RAIN_OF_TREASURES -> 0.14f;
                default -> 0.16f;
            };
        }

        private static float releaseSoundPitch(GilgameshSkill skill) {
            return switch (skill) {
                case GATE_SHOT -> 0.85f;
                case KINGS_ARSENAL -> 0.78f;
                case RAIN_OF_TREASURES -> 1.55f;
                case GATE_BARRAGE -> 1.2f;
                case CHAIN_VOLLEY -> 1.06f;
                default -> 1.0f;
            };
        }

        private static float impactVolumeFor(GilgameshSkill skill, WeaponArchetype archetype) {
            // Spears start quieter and lower. For example, a spear from GATE_SHOT plays at volume
            // 0.70 and pitch 0.95 × 0.9 = 0.855.
            float base = archetype == WeaponArchetype.SPEAR ? 0.58f : 0.65f;
            return switch (skill) {
                case GATE_SHOT -> base + 0.12f;
                case KINGS_ARSENAL -> base + 0.08f;
                case RAIN_OF_TREASURES -> base - 0.04f;
                default -> base;
            };
        }

        private static float impactPitchFor(GilgameshSkill skill, WeaponArchetype archetype) {
            float base = archetype == WeaponArchetype.SPEAR ? 0.95f : 1.2f;
            return switch (skill) {
                case GATE_SHOT -> base * 0.9f;
                case KINGS_ARSENAL -> base * 0.84f;
                case RAIN_OF_TREASURES -> base * 1.05f;
                default -> base;
            };
        }
    }
}
