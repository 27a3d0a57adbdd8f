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

public class StrongestSorcererModernRecommendationRightclickedProcedure {
    /**
     * A null entity, or any entity that is not a server-side player, leaves the inventory and
     * advancements untouched.
     */
    public static void execute(Entity entity) {
        if (entity == null)
            return;

        // Nothing happens unless the rank gate for the modern advancement returns true.
        if (entity instanceof ServerPlayer gate
                && RebirthManager.tryRankGate(gate, "jujutsucraftaddon:sorcerer_strongest_of_modern")) {
            Advancement checkAdvancement = (entity instanceof ServerPlayer _player)
                ? _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:sorcerer_strongest_of_modern")) : null;
            // Consume one recommendation and grant the advancement if it is not yet earned
            if (!(entity instanceof ServerPlayer adventurer)
                || !(adventurer.m_9236_() instanceof ServerLevel)
                || checkAdvancement == null || !((ServerPlayer) adventurer).m_8960_().m_135996_(checkAdvancement).m_8193_()) {
                // Removes at most one matching item per click. An unresolved advancement id still
                // costs the item, because the grant below is skipped when the lookup is null.
                if (entity instanceof Player _player)
                    _player.m_150109_().m_36022_(stackToRemove -> new ItemStack(JujutsucraftaddonModItems.MODERN_ERA_SORCERER.get()).m_41720_() == stackToRemove.m_41720_(), 1, _player.f_36095_.m_39730_());
                if (entity instanceof ServerPlayer _player) {
                    Advancement adv = _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:sorcerer_strongest_of_modern"));
                    if (adv != null) {
                        AdvancementProgress ap = _player.m_8960_().m_135996_(adv);
                        if (!ap.m_8193_()) {
                            // Awards each criterion from the progress so the advancement ends
                            // complete, whatever its criterion count.
                            for (String s : ap.m_8219_())
                                _player.m_8960_().m_135988_(adv, s);
                        }
                    }
                }
            }
            return;
        }
    }
}
