/*
 * Handles using the modern recommendation item: unless the player has already completed the
 * sorcerer_strongest_of_modern advancement, it removes a MODERN_ERA_SORCERER item and grants all
 * criteria of that advancement. The guard and the award each look the advancement up by resource
 * location. A Player that is not a ServerPlayer still loses the item but gets no advancement.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class StrongestSorcererModernRecommendationRightclickedProcedure {
    public static void execute(Entity entity) {
        if (entity == null) return;

        // Null when the entity is not a ServerPlayer or when no advancement has this id, which
        // makes the guard below fail.
        Advancement adv0check = entity instanceof ServerPlayer serverPlayerCheck
                ? serverPlayerCheck.f_8924_.m_129889_()
                        .m_136041_(new ResourceLocation("jujutsucraftaddon:sorcerer_strongest_of_modern"))
                : null;
        // All conditions are joined with &&, so the method returns only for a ServerPlayer whose
        // advancement was found and is done.
        if (entity instanceof ServerPlayer serverPlayer && serverPlayer.m_9236_() instanceof ServerLevel
                && (adv0check != null && serverPlayer.m_8960_().m_135996_(adv0check).m_8193_())) {
            return;
        }

        // Remove item from inventory
        if (entity instanceof Player player) {
            // The item removed is MODERN_ERA_SORCERER; any stack of that item matches, because the
            // predicate compares items with ==.
            ItemStack stackToRemove = new ItemStack(JujutsucraftaddonModItems.MODERN_ERA_SORCERER.get());
            player.m_150109_().m_36022_(p -> stackToRemove.m_41720_() == p.m_41720_(), 1, player.f_36095_.m_39730_());
        }

        // Award advancement
        if (entity instanceof ServerPlayer player) {
            Advancement advancement = player.f_8924_.m_129889_()
                    .m_136041_(new ResourceLocation("jujutsucraftaddon:sorcerer_strongest_of_modern"));
            if (advancement != null) {
                AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
                // Criteria are granted one by one from m_8219_, and only when the advancement is
                // not yet complete.
                if (!progress.m_8193_()) {
                    for (String criteria : progress.m_8219_()) {
                        player.m_8960_().m_135988_(advancement, criteria);
                    }
                }
            }
        }
    }
}
