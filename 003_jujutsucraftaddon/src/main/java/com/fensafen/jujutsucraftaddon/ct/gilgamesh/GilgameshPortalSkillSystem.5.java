package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.entity.EmbeddedWeaponEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
	/**
	 * Shared across all levels; each spawned embedded weapon adds one entry.
	 */
	private static final List<EmbeddedWeaponRemnant> EMBEDDED_WEAPONS = new ArrayList<>();
	private static final ItemStack[] VISUAL_WEAPONS = buildVisualWeaponPool();

    private record WeaponSpec(double speed, int maxLifeTicks, float damage, float splashDamage, double splashRange, float blastRadius, double hitRadius, boolean pierce, int maxPierceTargets, double homingStrength, double knockback, double yBoost, float spin, ParticleOptions trailParticle, int trailCount) {
    }

    private enum WeaponArchetype {
        SWORD,
        SPEAR,
        AXE,
        HEAVY_BLADE
    }

	private static void spawnSingleEmbeddedWeapon(ServerLevel level, UUID casterId, long castInstanceId, ItemStack stack, Vec3 pos, Vec3 dir, GilgameshSkill sourceSkill, WeaponArchetype archetype, int lifeTicks, boolean mainBlade, boolean signatureDrop, long keepAliveUntilTick) {
		// A null or empty stack spawns nothing and registers no remnant.
		if (stack == null || stack.m_41619_()) {
			return;
		}

		EmbeddedWeaponEntity item = new EmbeddedWeaponEntity(JujutsucraftaddonModEntities.GILGAMESH_EMBEDDED_WEAPON.get(), level);
		item.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
		item.setVisualItem(stack.m_41777_());
		item.m_20242_(true);
		item.m_20331_(true);
		item.m_20256_(Vec3.f_82478_);
		// Signature styling applies only when the blade is both the main blade and the signature
		// drop.
		item.setEmbeddedStyle(weaponProjectileVisualStyleFor(sourceSkill, signatureDrop && mainBlade));
		item.setEmbeddedScale(embeddedWeaponScaleFor(sourceSkill, archetype, mainBlade, signatureDrop && mainBlade));
		item.setEmbeddedRoll(embeddedWeaponRollFor(sourceSkill, archetype, mainBlade, pos, signatureDrop && mainBlade));
		// Side blades glow at 65% of the non-signature glow.
		item.setGlowPulse(mainBlade ? embeddedWeaponBaseGlowFor(sourceSkill, signatureDrop && mainBlade) : embeddedWeaponBaseGlowFor(sourceSkill, false) * 0.65f);
		item.setFadeAlpha(1f);
		item.m_146922_(yawFromDirStatic(dir));
		float pitch = pitchFromDirStatic(dir);
		// GATE_SHOT blades are pitched at least 65 degrees, and side blades tilt 4 degrees
		// further.
		if (sourceSkill == GilgameshSkill.GATE_SHOT) {
			pitch = Math.max(65.0f, pitch);
		}
		item.m_146926_(pitch + (mainBlade ? 0.0f : 4.0f));
		// Lifetime tag: at least 500 ticks, or the weapon's life plus a small margin.
		item.getPersistentData().m_128405_("jjkuTemporaryDuration", Math.max(500, lifeTicks + 40));
		// The entity is added to the level before the remnant referencing it is recorded.
		level.m_7967_(item);

		if (mainBlade) {
			level.m_8767_(new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.18f), sourceSkill == GilgameshSkill.GATE_SHOT ? 1.25f : 0.9f), pos.f_82479_, pos.f_82480_ + 0.08, pos.f_82481_, sourceSkill == GilgameshSkill.GATE_SHOT ? 10 : 4, 0.16, 0.08, 0.16, 0.01);
		}
		EMBEDDED_WEAPONS.add(new EmbeddedWeaponRemnant(level, casterId, castInstanceId, item, sourceSkill, archetype, lifeTicks, signatureDrop && mainBlade, keepAliveUntilTick));
	}

    private static boolean isPlayerCaster(ServerLevel level, UUID casterId) {
        // A null level or null id counts as not a player.
        return level != null && casterId != null && level.m_46003_(casterId) != null;
    }

    private static float yawFromDirStatic(Vec3 dir) {
		return (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90.0f;
	}

	private static float pitchFromDirStatic(Vec3 dir) {
		// h is the horizontal length of dir, so the pitch compares the vertical part with it; the
		// sign is flipped.
		double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
		return (float) -(Mth.m_14136_(dir.f_82480_, h) * (180.0 / Math.PI));
	}

	private static WeaponArchetype weaponArchetypeFor(GilgameshSkill skill, int waveIndex, int portalIndex, int shotIndex) {
		// Deterministic roll in 0..11 from the three indices; floorMod keeps it in range even for
		// negative indices. For example, wave 1, portal 2, shot 3 gives 13 + 14 + 15 = 42, and 42
		// mod 12 = 6.
		int roll = Math.floorMod(waveIndex * 13 + portalIndex * 7 + shotIndex * 5, 12);
		return switch (skill) {
			case GATE_SHOT -> WeaponArchetype.HEAVY_BLADE;
			case KINGS_ARSENAL -> switch (roll % 4) {
				case 0 -> WeaponArchetype.SPEAR;
				case 1 -> WeaponArchetype.SWORD;
				case 2 -> WeaponArchetype.AXE;
				default -> WeaponArchetype.HEAVY_BLADE;
			};
			// Out of 12 rolls, 0-3 give a spear (4), 4-8 a sword (5) and 9-11 an axe (3).
			case RAIN_OF_TREASURES -> roll < 4 ? WeaponArchetype.SPEAR : (roll < 9 ? WeaponArchetype.SWORD : WeaponArchetype.AXE);
			case TREASURY_VOLLEY -> switch (roll % 4) {
				case 0 -> WeaponArchetype.SPEAR;
				case 1 -> WeaponArchetype.SWORD;
				case 2 -> WeaponArchetype.AXE;
				default -> WeaponArchetype.SWORD;
			};
			// Rolls 0-7 give a sword, 8-9 a spear and 10-11 an axe, so barrages are mostly swords.
			case GATE_BARRAGE -> roll < 8 ? WeaponArchetype.SWORD : (roll < 10 ? WeaponArchetype.SPEAR : WeaponArchetype.AXE);
			// Rolls 0-5 give a spear and 6-11 a sword, an even split.
			case CHAIN_VOLLEY -> roll < 6 ? WeaponArchetype.SPEAR : WeaponArchetype.SWORD;
			default -> WeaponArchetype.SWORD;
		};
	}

	/**
	 * Only GATE_SHOT, TREASURY_VOLLEY and the default ignore waveIndex scaling in some way; every
	 * other skill adds damage per wave. Spear gets +0.28 speed and axe -0.12, and hardLock adds
	 * 0.14 more, so a hard-locked spear gets +0.42.
	 */
	private static WeaponSpec specFor(GilgameshSkill skill, WeaponArchetype archetype, int waveIndex, int portalIndex, int shotIndex, boolean hardLock, boolean domainPulse) {
		boolean signatureGateShot = isSignatureGateShot(skill, portalIndex, shotIndex);
		double speedBonus = (archetype == WeaponArchetype.SPEAR ? 0.28 : 0.0) + (archetype == WeaponArchetype.AXE ? -0.12 : 0.0);
		float dmgBonus = (archetype == WeaponArchetype.HEAVY_BLADE ? 5.0f : 0.0f) + (archetype == WeaponArchetype.AXE ? 2.5f : 0.0f) + (archetype == WeaponArchetype.SPEAR ? 1.5f : 0.0f);
		double homingBonus = (archetype == WeaponArchetype.SPEAR ? 0.04 : 0.0) + (hardLock ? 0.18 : 0.0);
		speedBonus += hardLock ? 0.14 : 0.0;
		return switch (skill) {
			case GATE_SHOT -> {
				if (signatureGateShot) {
					// The signature shot keeps only 35% of the speed bonus. Its damage for wave 2
					// with a heavy blade is 64 + 9 + 8 = 81.
					yield new WeaponSpec(2.05 + speedBonus * 0.35, 52, 64.0f + waveIndex * 4.5f + dmgBonus * 1.6f, 30.0f, 7.2, 5.4f, 1.45, false, 0, 0.0, 1.75, 0.42, 12.0f, ParticleTypes.f_123744_, 16);
				}
				yield new WeaponSpec(1.45 + speedBonus, 34, 34.0f + waveIndex * 2.6f + dmgBonus * 1.25f, 12.0f, 3.4, 2.0f, 0.76, false, 0, 0.02 + homingBonus * 0.2, 0.95, 0.20, 28.0f, ParticleTypes.f_123744_, 6);
			}
			case KINGS_ARSENAL -> {
				// Every fourth combination of the summed indices is explosive, giving a larger
				// splash, a blast and a different trail.
				boolean explosive = ((waveIndex + portalIndex + shotIndex) % 4) == 0;
				// Pierce is on only when shotIndex is a multiple of 5, and it is capped at 2
				// targets.
				yield new WeaponSpec(2.2 + speedBonus, 32, 24.0f + waveIndex * 2.0f + dmgBonus * 1.3f, explosive ? 11.0f + (archetype == WeaponArchetype.AXE ? 3.5f : 0.0f) : 5.5f + (archetype == WeaponArchetype.AXE ? 2.0f : 0.0f), explosive ? 3.8 : 2.4, explosive ? (archetype == WeaponArchetype.HEAVY_BLADE ? 2.8f : 2.2f) : 0.8f, 0.56, (shotIndex % 5) == 0, 2, 0.14 + homingBonus, 0.78, 0.24, archetype == WeaponArchetype.SPEAR ? 38.0f : 62.0f, explosive ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_, explosive ? 8 : 5);
			}
			// A domain pulse zeroes blast radius, knockback and vertical boost and lowers the
			// splash.
			case RAIN_OF_TREASURES -> new WeaponSpec(1.85 + speedBonus, 30, 20.0f + waveIndex * 1.6f + dmgBonus * 1.15f, domainPulse ? 5.0f : 6.5f, domainPulse ? 2.4 : 2.8, domainPulse ? 0.0f : (archetype == WeaponArchetype.AXE ? 1.7f : 1.1f), 0.50, false, 0, 0.06 + homingBonus * 0.5, domainPulse ? 0.0 : 0.60, domainPulse ? 0.0 : 0.18, 46.0f, ParticleTypes.f_123810_, 5);
			// This skill uses its own speed and homing bonuses instead of speedBonus and
			// homingBonus, and its damage does not grow with waveIndex.
			case TREASURY_VOLLEY -> new WeaponSpec(2.35 + (archetype == WeaponArchetype.SPEAR ? 0.2 : 0.0) + (hardLock ? 0.1 : 0.0), 28, 14.0f + dmgBonus * 0.8f, archetype == WeaponArchetype.AXE ? 3.8f : 1.6f, archetype == WeaponArchetype.AXE ? 1.9 : 1.2, archetype == WeaponArchetype.AXE ? 0.55f : 0.0f, archetype == WeaponArchetype.SPEAR ? 0.34 : 0.28, false, 0, hardLock ? 0.05 : 0.0, 0.26, 0.08, archetype == WeaponArchetype.SPEAR ? 18.0f : 28.0f, ParticleTypes.f_123797_, 2);
			case GATE_BARRAGE -> new WeaponSpec(2.0 + speedBonus, 24, 18.0f + waveIndex * 1.5f + dmgBonus * 1.2f, archetype == WeaponArchetype.AXE ? 6.2f : 4.2f, 2.2, archetype == WeaponArchetype.AXE ? 0.9f : 0.0f, 0.42, false, 0, 0.10 + homingBonus, 0.40, 0.12, 34.0f, ParticleTypes.f_123797_, 3);
			case CHAIN_VOLLEY -> new WeaponSpec(2.35 + speedBonus, 28, 16.0f + waveIndex * 1.3f + dmgBonus * 1.1f, 0.0f, 0.0, 0.0f, archetype == WeaponArchetype.SPEAR ? 0.34 : 0.38, true, archetype == WeaponArchetype.SPEAR ? 3 : 2, 0.08 + homingBonus, 0.35, 0.08, 56.0f, ParticleTypes.f_123766_, 2);
			default -> new WeaponSpec(1.8, 20, 10.0f, 0.0f, 0.0, 0.0f, 0.35, false, 0, 0.0, 0.3, 0.06, 28.0f, ParticleTypes.f_123797_, 2);
		};
	}

	private static int emergeTicksFor(GilgameshSkill skill, WeaponArchetype archetype) {
		int base = switch (skill) {
			case GATE_SHOT -> 5;
			case KINGS_ARSENAL -> 4;
			case RAIN_OF_TREASURES -> 3;
			case TREASURY_VOLLEY -> 2;
			case GATE_BARRAGE -> 2;
			case CHAIN_VOLLEY -> 3;
			default -> 2;
		};
		if (archetype == WeaponArchetype.HEAVY_BLADE) {
			base += 1;
		} else if (archetype == WeaponArchetype.SPEAR && skill == GilgameshSkill.GATE_BARRAGE) {
			base += 1;
		}
		// The largest listed value is 5 + 1 = 6, so the clamp to 1..8 only guards later additions.
		return Mth.m_14045_(base, 1, 8);
	}

	private static double gateSpawnInsetFor(GilgameshSkill skill, WeaponArchetype archetype) {
		double base = switch (skill) {
			case GATE_SHOT -> 0.34;
			case KINGS_ARSENAL -> 0.30;
			case RAIN_OF_TREASURES -> 0.20;
			case TREASURY_VOLLEY -> 0.12;
			case GATE_BARRAGE -> 0.18;
			case CHAIN_VOLLEY -> 0.22;
			default -> 0.16;
		};
		if (archetype == WeaponArchetype.HEAVY_BLADE) {
			base += 0.06;
		}
		return base;
	}

	private static double gateMuzzleExitFor(GilgameshSkill skill, WeaponArchetype archetype) {
		double base = switch (skill) {
			case GATE_SHOT -> 0.38;
			case KINGS_ARSENAL -> 0.34;
			case RAIN_OF_TREASURES -> 0.16;
			case TREASURY_VOLLEY -> 0.16;
			case GATE_BARRAGE -> 0.22;
			case CHAIN_VOLLEY -> 0.28;
			default -> 0.18;
		};
		if (archetype == WeaponArchetype.SPEAR) {
			base += 0.05;
		}
		return base;
	}

	private static ItemStack weaponVisualFor(WeaponArchetype archetype) {
		return switch (archetype) {
			case SPEAR -> chooseStack(Items.f_42713_, Items.f_42001_, Items.f_42585_);
			case AXE -> chooseStack(Items.f_42433_, Items.f_42386_, Items.f_42391_);
			case HEAVY_BLADE -> chooseStack(Items.f_42393_, Items.f_42388_, Items.f_42430_);
			case SWORD -> chooseStack(Items.f_42430_, Items.f_42383_, Items.f_42388_);
		};
	}

    /**
     * Only the first shot of the first portal of a GATE_SHOT counts as the signature shot.
     */
    private static boolean isSignatureGateShot(GilgameshSkill skill, int portalIndex, int shotIndex) {
        return skill == GilgameshSkill.GATE_SHOT && portalIndex == 0 && shotIndex == 0;
    }

    private static int weaponProjectileVisualStyleFor(GilgameshSkill skill) {
        return weaponProjectileVisualStyleFor(skill, false);
    }

    private static int weaponProjectileVisualStyleFor(GilgameshSkill skill, boolean signatureDrop) {
        if (signatureDrop && skill == GilgameshSkill.GATE_SHOT) {
            // Style 6 is returned only for the GATE_SHOT signature drop.
            return 6;
        }
        return switch (skill) {
            case GATE_SHOT -> 1;
            case KINGS_ARSENAL -> 5;
            case RAIN_OF_TREASURES -> 4;
            case TREASURY_VOLLEY -> 5;
            case GATE_BARRAGE -> 2;
            case CHAIN_VOLLEY -> 3;
            default -> 0;
        };
    }

    private static float weaponProjectileBaseScaleFor(GilgameshSkill skill, WeaponArchetype archetype) {
        return weaponProjectileBaseScaleFor(skill, archetype, false);
    }

	private static float weaponProjectileBaseScaleFor(GilgameshSkill skill, WeaponArchetype archetype, boolean signatureDrop) {
		float archetypeScale = switch (archetype) {
			case SWORD -> 1.0f;
			case SPEAR -> 1.10f;
			case AXE -> 1.18f;
			case HEAVY_BLADE -> 1.36f;
		};
		float skillScale = switch (skill) {
			case GATE_SHOT -> 1.60f;
			case KINGS_ARSENAL -> 1.18f;
			case RAIN_OF_TREASURES -> 1.06f;
			case TREASURY_VOLLEY -> 0.92f;
			case GATE_BARRAGE -> 0.92f;
			case CHAIN_VOLLEY -> 1.0f;
			default -> 1.0f;
		};
		// Example: a GATE_SHOT heavy blade is 1.36 * 1.60 = 2.176, and the signature drop
		// multiplies that to about 5.33.
		float scale = archetypeScale * skillScale;
		if (signatureDrop && skill == GilgameshSkill.GATE_SHOT) {
			scale *= 2.45f;
		}
		return scale;
	}

	private static float embeddedWeaponScaleFor(GilgameshSkill skill, WeaponArchetype archetype, boolean mainBlade, boolean signatureDrop) {
		float base = weaponProjectileBaseScaleFor(skill, archetype, signatureDrop);
		float embedFactor = switch (skill) {
			case GATE_SHOT -> signatureDrop ? 1.38f : (mainBlade ? 1.05f : 0.82f);
			case KINGS_ARSENAL -> mainBlade ? 1.06f : 0.90f;
			case RAIN_OF_TREASURES -> 0.92f;
			case TREASURY_VOLLEY -> 0.78f;
			case GATE_BARRAGE -> 0.86f;
			case CHAIN_VOLLEY -> 0.90f;
			default -> 0.90f;
		};
		return base * embedFactor;
	}

	private static float embeddedWeaponRollFor(GilgameshSkill skill, WeaponArchetype archetype, boolean mainBlade, Vec3 pos, boolean signatureDrop) {
		// The seed comes from the position rounded on fine grids, so the same spot always gets the
		// same roll. For (1, 2, 3) it gives 3084 mod 360 = 204, and the wobble is then 204 % 19 -
		// 9 = 5, always within -9..9.
		int seed = Math.floorMod((int) Math.round(pos.f_82479_ * 31.0) * 17 + (int) Math.round(pos.f_82480_ * 23.0) * 31 + (int) Math.round(pos.f_82481_ * 29.0) * 13, 360);
		float wobble = seed % 19 - 9;
		float archetypeBias = switch (archetype) {
			case SWORD -> 0.0f;
			case SPEAR -> 6.0f;
			case AXE -> -7.0f;
			case HEAVY_BLADE -> -4.0f;
		};
		float skillBias = switch (skill) {
			case GATE_SHOT -> -8.0f;
			case KINGS_ARSENAL -> -3.0f;
			case TREASURY_VOLLEY -> 0.0f;
			case CHAIN_VOLLEY -> 10.0f;
			default -> 0.0f;
		};
		// The signature drop skips the wobble and the skill bias so its tilt stays fixed.
		if (signatureDrop) {
			return -10.0f + archetypeBias;
		}
		return (mainBlade ? 0.0f : wobble) + archetypeBias + skillBias;
	}

	private static float embeddedWeaponBaseGlowFor(GilgameshSkill skill, boolean signatureDrop) {
		if (signatureDrop && skill == GilgameshSkill.GATE_SHOT) {
			return 1.35f;
		}
		return switch (skill) {
			case GATE_SHOT -> 1.05f;
			case KINGS_ARSENAL -> 0.80f;
			case RAIN_OF_TREASURES -> 0.55f;
			case TREASURY_VOLLEY -> 0.38f;
			case GATE_BARRAGE -> 0.50f;
			case CHAIN_VOLLEY -> 0.62f;
			default -> 0.45f;
		};
	}

	/**
	 * Picks uniformly from the given items. The pool and the final item are fallbacks used only
	 * when no items are passed.
	 */
	private static ItemStack chooseStack(Item... preferred) {
		if (preferred != null && preferred.length > 0) {
			return new ItemStack(preferred[levelRandomInt(preferred.length)]);
		}
		if (VISUAL_WEAPONS.length > 0) {
			return VISUAL_WEAPONS[levelRandomInt(VISUAL_WEAPONS.length)].m_41777_();
		}
		return new ItemStack(Items.f_42430_);
	}

	private static int levelRandomInt(int bound) {
		// Math.random is below 1, so the result falls in 0..bound-1 for a positive bound. It does
		// not use the level's random source.
		return Math.max(0, (int) Math.floor(Math.random() * bound));
	}

	private static ItemStack[] buildVisualWeaponPool() {
		List<ItemStack> pool = new ArrayList<>();
		addIfPresent(pool, "minecraft:golden_sword");
		addIfPresent(pool, "minecraft:golden_axe");
		addIfPresent(pool, "minecraft:golden_pickaxe");
		addIfPresent(pool, "minecraft:trident");
		addIfPresent(pool, "minecraft:iron_sword");
		addIfPresent(pool, "minecraft:diamond_sword");
		addIfPresent(pool, "minecraft:crossbow");
		addIfPresent(pool, "minecraft:spectral_arrow");
		// Ensures the pool is never empty, so the pool lookup in chooseStack always has an entry.
		if (pool.isEmpty()) {
			pool.add(new ItemStack(Items.f_42430_));
		}
		return pool.toArray(new ItemStack[0]);
	}

}
