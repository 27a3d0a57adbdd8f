package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class Return1Procedure {
	/**
	 * Returns 1 and prints it to the player who ran jjkurprint.
	 */
	public static double execute(Entity entity) {
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("1"), false);
		return 1;
	}
}
