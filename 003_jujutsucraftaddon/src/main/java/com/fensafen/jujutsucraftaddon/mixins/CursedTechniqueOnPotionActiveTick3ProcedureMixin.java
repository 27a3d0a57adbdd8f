/*
 * Runs on each tick of the cursed technique effect, fully replacing the original procedure with a
 * dispatch on the entity's stored skill number. A few addon ranges are matched on the raw value
 * first; everything else is routed on that value shifted down by 2000 and rounded, through
 * descending bands of 100 where the first lower bound met wins. Values below every band remove the
 * cursed technique effect instead of running a technique.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.procedures.AngelExtinguishmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AngelJacobLadderExecuteProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CursedTechniqueWukong;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldDispatcher;
import com.fensafen.jujutsucraftaddon.procedures.ZeusTechniqueProcedure;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueAngelProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueChojuroProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueCombatProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueDhruvProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueHakariProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueHazenokiProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueHigurumaProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueInoProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueItadoriProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueJjnichiProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueJunpeProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueKaoriProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueKugisakiProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueKurourushiProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueKusakabeProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueMiguelProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueNishimiyaProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOgiProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTick3Procedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueRantaZeninProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueReggieStarProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueRozetsuProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueSmallpoxDeityProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueTakakoUroProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueTodoProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueUraumeProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueYagaProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueYorozuProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Technique tick router; always cancels the original procedure.
 * - 9001/9002: Jacob's Ladder and Angel Extinguishment.
 * - 10000–10099: Wukong.
 * - 11100–11199: native Zeus tick.
 * - 11200–12299: custom technique scaffold.
 * - Other values are dispatched to the jujutsucraft technique procedures by range;
 *   unmatched values remove the cursed technique effect.
 */
@Mixin(value = CursedTechniqueOnPotionActiveTick3Procedure.class, priority = -10000)
public class CursedTechniqueOnPotionActiveTick3ProcedureMixin {
	@Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
	private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Cancelling before the null check keeps the original procedure from running on any path,
		// including a null entity.
		ci.cancel();
		if (entity == null) return;
		// A missing "skill" tag reads as 0, which becomes -2000 below and ends in effect removal.
		double rawSkill = entity.getPersistentData().m_128459_("skill");
		double skill = Math.round(rawSkill - 2000.0);

		// The raw-range checks must precede the banded dispatch, since every value they catch has
		// skill of 2300 or more and would otherwise fall to Rozetsu; raw 11150, for example, gives
		// skill 9150.
		if (rawSkill >= 11100 && rawSkill < 11200) {
			ZeusTechniqueProcedure.executeNative(world, x, y, z, entity);
			return;
		}
		if (rawSkill >= 11200 && rawSkill < 12300) {
			CustomTechniqueScaffoldDispatcher.execute(world, x, y, z, entity);
			return;
		}
		if (rawSkill >= 10000 && rawSkill < 10100) {
			CursedTechniqueWukong.execute(world, x, y, z, entity);
			return;
		}
		if (rawSkill == 9001) {
			AngelJacobLadderExecuteProcedure.execute(world, entity);
			return;
		}
		if (rawSkill == 9002) {
			AngelExtinguishmentProcedure.execute(world, x, y, z, entity);
			return;
		}

		// This branch holds raw values from 3999.5 upward. The three raw ranges 4400–4699 are
		// tested before skill 2300 because they also satisfy that bound and would be routed to
		// Rozetsu if it came first.
		if (skill >= 2000) {
			if (rawSkill >= 4600 && rawSkill < 4700) {
				CursedTechniqueRantaZeninProcedure.execute(world, x, y, z, entity);
			} else if (rawSkill >= 4500 && rawSkill < 4600) {
				CursedTechniqueHazenokiProcedure.execute(world, x, y, z, entity);
			} else if (rawSkill >= 4400 && rawSkill < 4500) {
				CursedTechniqueReggieStarProcedure.execute(world, x, y, z, entity);
			} else if (skill >= 2300) {
				CursedTechniqueRozetsuProcedure.execute(world, x, y, z, entity);
			} else if (skill >= 2200) {
				CursedTechniqueCombatProcedure.execute(world, x, y, z, entity);
			} else if (skill >= 2100) {
				CursedTechniqueKaoriProcedure.execute(world, entity);
			} else if (skill >= 2000) {
				CursedTechniqueInoProcedure.execute(world, x, y, z, entity);
			} else if (entity instanceof LivingEntity livingEntity) {
				livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			}
		} else {
			// The bands are checked from the highest down, so each procedure owns exactly 100
			// values. For example, raw 2950 gives skill 950, which enters the 500 group and stops
			// at the 900 test for Hakari.
			if (skill >= 1500) {
				if (skill >= 1900) {
					CursedTechniqueYorozuProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1800) {
					CursedTechniqueTakakoUroProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1700) {
					CursedTechniqueDhruvProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1600) {
					CursedTechniqueNishimiyaProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1500) {
					CursedTechniqueJunpeProcedure.execute(world, x, y, z, entity);
					return;
				} else if (entity instanceof LivingEntity livingEntity) {
					livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
					return;
				}
			} else if (skill >= 1000) {
				if (skill >= 1400) {
					CursedTechniqueKugisakiProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1300) {
					CursedTechniqueYagaProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1200) {
					CursedTechniqueChojuroProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1100) {
					CursedTechniqueKusakabeProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 1000) {
					CursedTechniqueMiguelProcedure.execute(world, x, y, z, entity);
					return;
				} else if (entity instanceof LivingEntity livingEntity) {
					livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
					return;
				}
			} else if (skill >= 500) {
				if (skill >= 900) {
					CursedTechniqueHakariProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 800) {
					CursedTechniqueAngelProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 700) {
					CursedTechniqueHigurumaProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 600) {
					CursedTechniqueOgiProcedure.execute(world, x, y, z, entity);
					return;
				} else if (skill >= 500) {
					CursedTechniqueSmallpoxDeityProcedure.execute(world, x, y, z, entity);
					return;
				} else if (entity instanceof LivingEntity livingEntity) {
					livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
					return;
				}
			} else if (skill >= 400) {
				CursedTechniqueUraumeProcedure.execute(world, x, y, z, entity);
				return;
			} else if (skill >= 300) {
				CursedTechniqueKurourushiProcedure.execute(world, x, y, z, entity);
				return;
			} else if (skill >= 200) {
				CursedTechniqueJjnichiProcedure.execute(world, x, y, z, entity);
				return;
			} else if (skill >= 100) {
				CursedTechniqueItadoriProcedure.execute(world, x, y, z, entity);
				return;
			} else if (skill >= 0) {
				CursedTechniqueTodoProcedure.execute(world, x, y, z, entity);
				return;
			}
			// Only negative skill reaches this point, meaning a raw value below 1999.5, such as an
			// absent tag.
			if (entity instanceof LivingEntity livingEntity) {
				livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			}
		}
	}
}
