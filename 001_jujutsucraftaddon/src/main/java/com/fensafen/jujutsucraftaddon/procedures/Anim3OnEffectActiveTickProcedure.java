/*
 * On the client only, plays the addon's ab3player animation on a player each time it is called.
 * Null entities, non-players and the server side do nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.PlayerAnimationHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class Anim3OnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null) {
			return;
		}
		if (world.m_5776_() && entity instanceof Player player) {
			PlayerAnimationHelper.play(player, new ResourceLocation("jujutsucraftaddon", "ab3player"), true);
		}
	}
}
