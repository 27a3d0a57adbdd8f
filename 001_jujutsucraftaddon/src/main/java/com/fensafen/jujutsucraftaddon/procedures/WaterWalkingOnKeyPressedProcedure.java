/*
 * Toggles a per-player water flag from a key press and reports whether it is in effect. execute
 * runs only on the server: it checks the water-walk game rule and a rank advancement, flips the
 * capability's water value between 1 and 0, syncs it and tells the player. isOn needs both the
 * rule and water == 1, so turning the rule off stops the effect without clearing the flag.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class WaterWalkingOnKeyPressedProcedure {
	/**
	 * Flips Water Walking (water 1 on, 0 off). It needs the jjkuWaterWalking game rule and the
	 * Sorcerer Grade 1 rank.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		if (!world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_WATER_WALK)
				|| !AdvancementHelper.hasAdvancement(entity, "jujutsucraft:sorcerer_grade_1")) {
			if (entity instanceof Player _player)
				_player.m_5661_(Component.m_237113_("Water Walking needs the game rule on and the rank Sorcerer Grade 1."), false);
			return;
		}
		boolean on = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).water == 1;
		// Any stored value other than 1 counts as off, so it is set to 1.
		double _setval = on ? 0 : 1;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.water = _setval;
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player)
			_player.m_5661_(Component.m_237113_((on ? "Disabled" : "Enabled") + " Water Walking"), false);
	}

	/** True while the player walks on water: the game rule is on and the player's toggle is on. */
	public static boolean isOn(Player player) {
		if (player == null)
			return false;
		// The rule is read from the player's own level, while execute reads it from the world
		// passed in.
		return player.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_WATER_WALK)
				&& (player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).water == 1;
	}
}
