/*
 * Answers whether a server player has completed the advancement with the given string id,
 * returning false when the player or its f_8924_ is null.
 */
package com.fensafen.jujutsucraftaddon.util;

import javax.annotation.Nonnull;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Advancement queries - server-only */
public final class AdvancementHelper {
    private AdvancementHelper() {}

    public static boolean hasAdvancement(ServerPlayer player, @Nonnull String advancementId) {
        if (player == null || player.f_8924_ == null) return false;
        // Only a ServerLevel passes, so a call made from the client side always returns false.
        if (!(player.m_9236_() instanceof ServerLevel)) return false;

        var adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(advancementId));
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }
}
