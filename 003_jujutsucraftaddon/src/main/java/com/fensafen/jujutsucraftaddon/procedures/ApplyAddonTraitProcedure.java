/*
 * Normalizes the addon trait name stored on the entity and resets every addon trait flag and the
 * Black Flash bonus to defaults. It then enables only the flag that matches the normalized name
 * and syncs those variables. Next it passes the name to
 * RespawnedEffectStartedappliedProcedure.applyTraitByName for living entities. For "The Honored
 * One" it also sets the base mod's FlagSixEyes. Finally, server players get that trait's
 * advancement when one is mapped to it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.traits.TraitSystemManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ApplyAddonTraitProcedure {

    public static void execute(Entity entity) {
        if (entity == null) {
            return;
        }

        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addonVars -> {
            JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) addonVars;

            // Normalizing before the string comparisons lets stored variants match the canonical
            // names below, and the normalized form is also written back to cap.Trait.
            String normalizedTrait = TraitSystemManager.normalizeTraitName(cap.Trait);
            // Resetting first means a trait change leaves no stale state; switching from "Vessel
            // One" to "Sword Master" clears TraitVesselOne and drops the bonus from 0.25 to 0.
            cap.TraitVesselOne = false;
            cap.TraitCursedQueen = false;
            cap.TraitSwordMaster = false;
            cap.BlackFlashBonusChance = 0.0D;
            cap.Trait = normalizedTrait;

            if ("Vessel One".equals(normalizedTrait)) {
                cap.TraitVesselOne = true;
                cap.BlackFlashBonusChance = 0.25D;
            } else if ("Cursed Queen".equals(normalizedTrait)) {
                cap.TraitCursedQueen = true;
            } else if ("Sword Master".equals(normalizedTrait)) {
                cap.TraitSwordMaster = true;
            }

            // Syncs once after all flag writes, so clients see the final combination rather than
            // the intermediate reset.
            cap.syncPlayerVariables(entity);

            if (entity instanceof LivingEntity le) {
                RespawnedEffectStartedappliedProcedure.applyTraitByName(le, normalizedTrait);
            }

            if ("The Honored One".equals(normalizedTrait)) {
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(traitVars -> {
                    JujutsucraftModVariables.PlayerVariables jjc = (JujutsucraftModVariables.PlayerVariables) traitVars;
                    // Only writes and syncs when the flag is not already set, so a repeat call
                    // sends no redundant sync.
                    if (!jjc.FlagSixEyes) {
                        jjc.FlagSixEyes = true;
                        jjc.syncPlayerVariables(entity);
                    }
                });
            }

            if (entity instanceof ServerPlayer sp) {
                awardTraitAdvancement(sp, normalizedTrait);
            }
        });
    }

    /**
     * Only "The Honored One" and "The Fallen One" map to an advancement id; any other trait, or
     * null, returns without granting anything.
     */
    private static void awardTraitAdvancement(ServerPlayer player, String trait) {
        if (player == null || trait == null) return;

        String advId = null;
        if ("The Honored One".equals(trait)) advId = "jujutsucraftaddon:are_you_satoru_gojo";
        else if ("The Fallen One".equals(trait)) advId = "jujutsucraftaddon:ultimate_power";

        if (advId == null) return;

        Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(advId));
        if (adv == null) return;

        AdvancementProgress ap = player.m_8960_().m_135996_(adv);
        // Progress that is already complete is left alone; otherwise each criterion from the
        // remaining list is awarded, which finishes the advancement.
        if (ap.m_8193_()) return;

        for (String criteria : ap.m_8219_()) {
            player.m_8960_().m_135988_(adv, criteria);
        }

    }
}
