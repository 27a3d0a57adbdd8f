package com.fensafen.jujutsucraftaddon.util;

import javax.annotation.Nonnull;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Utility class for checking player advancements.
 * Central location for all advancement-related logic.
 */
public final class AdvancementHelper {

    private AdvancementHelper() {
    }

    /**
     * Check if a player has a specific advancement.
     */
    public static boolean hasAdvancement(ServerPlayer player,
            @Nonnull String advancementId) {
        // Returns false instead of failing when the player or its f_8924_ is null.
        if (player == null || player.f_8924_ == null) {
            return false;
        }
        // Any level other than a ServerLevel gives false.
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        // An id that matches no advancement yields false.
        Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(advancementId));
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Check if an entity (player) has a specific advancement.
     */
    public static boolean hasAdvancement(Entity entity,
            @Nonnull String advancementId) {
        // Entities that are not a ServerPlayer always give false.
        return entity instanceof ServerPlayer sp && hasAdvancement(sp, advancementId);
    }

    /**
     * Check if entity is a player in creative mode.
     */
    public static boolean isCreativeBypass(Entity entity) {
        // Any entity that is not a Player gives false.
        return entity instanceof Player p && p.m_7500_();
    }

    /**
     * Check if an entity can use Domain Expansion techniques based on advancements.
     * 
     * @param entity The entity to check (player).
     * @return true if the player is in creative mode or has the Mastery Domain Expansion advancement.
     */
    public static boolean canUseDomainExpansion(Entity entity) {
        // The bypass is checked first and accepts any Player, including one that is not a
        // ServerPlayer. The advancement check that follows needs a ServerPlayer.
        if (isCreativeBypass(entity)) {
            return true;
        }
        return hasAdvancement(entity, "jujutsucraft:mastery_domain_expansion");
    }

    /**
     * Check if an entity can use Domain Amplification based on advancements.
     * 
     * @param entity The entity to check (player).
     * @return true if the player is in creative mode or has the Mastery Domain Amplification advancement.
     */
    public static boolean canUseDomainAmplification(Entity entity) {
        if (isCreativeBypass(entity)) {
            return true;
        }
        return hasAdvancement(entity, "jujutsucraft:mastery_domain_amplification");
    }

    /**
     * Check if an entity can use Reverse Cursed Technique.
     * Requires one of the two RCT advancements.
     * 
     * @param entity The entity to check (player).
     * @return true if the player is in creative mode or has at least one of the RCT advancements.
     */
    public static boolean canUseRct(Entity entity) {
        if (isCreativeBypass(entity)) {
            return true;
        }
        // Either RCT advancement is enough. When the first one is held, the second lookup is
        // skipped.
        if (entity instanceof ServerPlayer sp) {
            return hasAdvancement(sp, "jujutsucraft:reverse_cursed_technique_1") ||
                    hasAdvancement(sp, "jujutsucraft:reverse_cursed_technique_2");
        }
        return false;
    }
}
