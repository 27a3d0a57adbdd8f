/*
 * On the client only, plays the addon's ab1player animation on a player each time it is called.
 * Null entities, GeckoLib GeoEntity instances, non-players and the server side are all skipped.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.PlayerAnimationHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import software.bernie.geckolib.animatable.GeoEntity;

public class AnimOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null) {
			return;
		}
		if (entity instanceof GeoEntity) {
			return;
		}
		if (world.m_5776_() && entity instanceof Player player) {
			PlayerAnimationHelper.play(player, new ResourceLocation("jujutsucraftaddon", "ab1player"), true);
		}
	}
}
