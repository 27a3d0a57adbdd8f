/*
 * Handles a right-click of the simple domain scroll. A server player who has not completed the
 * addon advancement has all its remaining criteria awarded, and one scroll is taken from their
 * inventory. Once the advancement is complete, later right-clicks change neither.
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

public class SimpleDomainScrollRightclickedProcedure {

    public static void execute(Entity entity) {
        if (entity == null) return;

        // Stays false for any entity that is not a server player, so such a player skips the grant
        // below but still loses a scroll.
        boolean hasAdvancement = false;

        // 🔍 Check advancement
        if (entity instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel) {
            Advancement advancement = player.f_8924_
                    .m_129889_()
                    .m_136041_(new ResourceLocation("jujutsucraftaddon:deleted_mod_element"));

            // If the advancement ID is not registered, the lookup yields null. hasAdvancement then
            // stays false, and every use removes a scroll without granting anything.
            if (advancement != null) {
                hasAdvancement = player.m_8960_()
                        .m_135996_(advancement)
                        .m_8193_();
            }
        }

        // ❌ If NOT unlocked → grant advancement + remove item
        if (!hasAdvancement) {

            // 🎯 Grant advancement
            if (entity instanceof ServerPlayer player) {
                Advancement advancement = player.f_8924_
                        .m_129889_()
                        .m_136041_(new ResourceLocation("jujutsucraftaddon:deleted_mod_element"));

                if (advancement != null) {
                    AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
                    if (!progress.m_8193_()) {
                        // Awarding each remaining criterion completes the advancement, so the next
                        // right-click sees it as done and keeps the scroll.
                        for (String criteria : progress.m_8219_()) {
                            player.m_8960_().m_135988_(advancement, criteria);
                        }
                    }
                }
            }

            // 💥 Remove item
            if (entity instanceof Player player) {
                ItemStack itemStack = new ItemStack(
                        JujutsucraftaddonModItems.SIMPLE_DOMAIN_SCROLL.get()
                );

                // Removes at most one item whose type matches the scroll, ignoring count and tag
                // data. The stack built above serves only as the reference for this comparison.
                player.m_150109_().m_36022_(
                        s -> itemStack.m_41720_() == s.m_41720_(),
                        1,
                        player.f_36095_.m_39730_()
                );
            }
        }
    }
}
