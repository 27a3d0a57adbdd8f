/*
 * Each call plays the jujutsucraftaddon:nozarashishikai animation on a player entity through
 * PlayerAnimationHelper, with true as the third argument, but only while world.m_5776_() is true.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.PlayerAnimationHelper;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AwakeOnEffectActiveTickProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        // Both checks must pass before the cast to AbstractClientPlayer. Any other entity, or a
        // false m_5776_(), does nothing.
        if (world.m_5776_() && entity instanceof AbstractClientPlayer) {
            PlayerAnimationHelper.play(
                (AbstractClientPlayer) entity,
                new ResourceLocation("jujutsucraftaddon", "nozarashishikai"),
                true
            );
        }
    }
}
