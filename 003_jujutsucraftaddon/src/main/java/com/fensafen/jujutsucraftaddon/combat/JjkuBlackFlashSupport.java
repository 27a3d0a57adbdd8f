/*
 * Computes Black Flash assist values for an entity from two inputs: the amplifier of its Deep
 * Concentration effect and whether it counts as Itadori-focused. getDeepConcentrationAmplifier
 * returns -1 when there is no such effect or the entity is not living, and every bonus getter
 * treats a negative value as "no concentration". The Itadori check tries three sources in turn:
 * the entity type's registry path, the base mod's two technique slots, and the addon's vessel
 * trait and clan string. Each getter adds a base concentration bonus and a per-level step, then a
 * flat Itadori bonus, and two of them clamp the sum.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class JjkuBlackFlashSupport {
   private JjkuBlackFlashSupport() {
   }

   public static boolean isItadoriFocused(Entity entity) {
      if (entity == null) {
         return false;
      } else {
         ResourceLocation entityKey = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
         // The match is a case-insensitive substring test on the registry path, so any entity type
         // whose path contains "itadori" qualifies before capability data is read.
         if (entityKey != null && entityKey.m_135815_().toLowerCase().contains("itadori")) {
            return true;
         } else {
            // A missing capability falls back to a freshly built default PlayerVariables, so
            // entities without it are judged on default values instead of failing.
            JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Technique 21 in either slot counts as Itadori-focused.
            if (jjcVars.PlayerCurseTechnique == 21.0 || jjcVars.PlayerCurseTechnique2 == 21.0) {
               return true;
            } else {
               JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(
                     JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null
                  )
                  .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
               // The clan comparison trims whitespace and ignores case, and a null clan becomes an
               // empty string, which never matches.
               return addonVars.TraitVesselOne || "Itadori".equalsIgnoreCase(addonVars.Clans == null ? "" : addonVars.Clans.trim());
            }
         }
      }
   }

   public static int getDeepConcentrationAmplifier(Entity entity) {
      if (entity instanceof LivingEntity living) {
         MobEffectInstance effect = living.m_21124_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
         // -1 means no effect, while amplifier 0 is the first level, so callers test with >= 0.
         return effect == null ? -1 : effect.m_19564_();
      } else {
         return -1;
      }
   }

   public static boolean hasDeepConcentration(Entity entity) {
      return getDeepConcentrationAmplifier(entity) >= 0;
   }

   public static float getTimingAssist(Entity entity) {
      int amplifier = getDeepConcentrationAmplifier(entity);
      if (amplifier < 0) {
         return 0.0F;
      } else {
         // Example: amplifier 0 gives 0.025 + 1 * 0.0075 = 0.0325, or 0.0525 with the Itadori
         // bonus. Amplifier 10 with Itadori gives 0.1275, which the clamp cuts to 0.12.
         float assist = 0.025F + (amplifier + 1) * 0.0075F;
         if (isItadoriFocused(entity)) {
            assist += 0.02F;
         }

         return Mth.m_14036_(assist, 0.0F, 0.12F);
      }
   }

   public static double getCounterGainMultiplier(Entity entity) {
      double multiplier = 1.0;
      int amplifier = getDeepConcentrationAmplifier(entity);
      if (amplifier >= 0) {
         // Example: amplifier 0 gives 1.0 + 0.9 + 0.1 = 2.0, and 2.45 with the Itadori bonus. The
         // result has no upper bound.
         multiplier += 0.9 + (amplifier + 1) * 0.1;
      }

      if (isItadoriFocused(entity)) {
         multiplier += 0.45;
      }

      return multiplier;
   }

   public static int getLegacyChanceBonus(Entity entity) {
      int bonus = 0;
      int amplifier = getDeepConcentrationAmplifier(entity);
      if (amplifier >= 0) {
         // Example: amplifier 0 gives 16 and amplifier 1 gives 20. The Itadori bonus brings
         // amplifier 0 to 28. The sum is not clamped.
         bonus += 12 + (amplifier + 1) * 4;
      }

      if (isItadoriFocused(entity)) {
         bonus += 12;
      }

      return bonus;
   }

   public static double getDirectProcBonusChance(Entity entity) {
      double bonus = 0.0;
      int amplifier = getDeepConcentrationAmplifier(entity);
      if (amplifier >= 0) {
         bonus += 0.05 + (amplifier + 1) * 0.0125;
      }

      if (isItadoriFocused(entity)) {
         bonus += 0.05;
      }

      // Example: amplifier 0 with Itadori gives 0.0625 + 0.05 = 0.1125. Only very high amplifiers
      // reach the 0.35 cap.
      return Mth.m_14008_(bonus, 0.0, 0.35);
   }
}
