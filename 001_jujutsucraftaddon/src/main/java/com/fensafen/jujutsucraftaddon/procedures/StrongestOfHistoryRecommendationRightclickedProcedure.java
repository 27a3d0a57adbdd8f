package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class StrongestOfHistoryRecommendationRightclickedProcedure {
    /**
     * Runs once per right-click. A null entity, or anything that is not a server-side player, does
     * nothing.
     */
    public static void execute(Entity entity) {
        if (entity == null)
            return;

        // Both steps below depend on the rank gate returning true. When it fails, no item is taken
        // and no advancement is granted.
        if (
                entity instanceof ServerPlayer gate
                && RebirthManager.tryRankGate(gate, "jujutsucraftaddon:sorcerer_strongest_of_history")){
            Advancement checkAdvancement = (entity instanceof ServerPlayer _player)
                    ? _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:sorcerer_strongest_of_history")) : null;
            // Consume one recommendation and grant the advancement if it is not yet earned
            if (checkAdvancement == null || !(entity instanceof ServerPlayer adventurer) || !(adventurer.m_9236_() instanceof ServerLevel) || !((ServerPlayer) adventurer).m_8960_().m_135996_(checkAdvancement).m_8193_()) {
                // Takes exactly one matching item. If the advancement id does not resolve, the
                // item is still taken but nothing is granted, because the lookup below returns
                // null too.
                if (entity instanceof Player _player)
                    _player.m_150109_().m_36022_(stackToRemove -> new ItemStack(JujutsucraftaddonModItems.STRONGEST_OF_HISTORY_RECOMMENDATION.get()).m_41720_() == stackToRemove.m_41720_(), 1, _player.f_36095_.m_39730_());
                if (entity instanceof ServerPlayer _player) {
                    Advancement adv = _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:sorcerer_strongest_of_history"));
                    if (adv != null) {
                        AdvancementProgress ap = _player.m_8960_().m_135996_(adv);
                        if (!ap.m_8193_()) {
                            // Each criterion is awarded in turn, so the advancement ends complete
                            // however many criteria it defines.
                            for (String s : ap.m_8219_())
                                _player.m_8960_().m_135988_(adv, s);
                        }
                    }
                }
            }
        }
    }
}
