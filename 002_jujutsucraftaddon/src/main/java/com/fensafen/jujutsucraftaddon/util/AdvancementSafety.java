/*
 * Checks whether an entity is a server player who has finished a given advancement, turning each
 * failure along the lookup into false rather than an exception.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class AdvancementSafety {

    private AdvancementSafety() {}

    /** Server 端安全查询进度完成 */
    public static boolean isDone(Entity entity, String resourceId) {
        if (!(entity instanceof ServerPlayer player)) return false;
        if (player.f_8924_ == null) return false;
        if (resourceId == null || resourceId.isEmpty()) return false;

        ResourceLocation rl;
        // Parsing inside try means a malformed id, such as one with uppercase letters, returns
        // false instead of throwing.
        try {
            rl = new ResourceLocation(resourceId);
        } catch (Exception e) {
            return false;
        }

        var adv = player.f_8924_.m_129889_().m_136041_(rl);
        if (adv == null) return false;

        var progress = player.m_8960_().m_135996_(adv);
        // A null progress counts as not done.
        return progress != null && progress.m_8193_();
    }
}
