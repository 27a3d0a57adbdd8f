package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.events.HpCapEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * /jjkuFix: repairs the player's own CE and health values by running the CE fix and the HP cap
 * pass now instead of on their next timer.
 */
public class FixProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return;
		CEFixProcedure.execute(world, player);
		HpCapEvents.enforce(player);
		if (player.m_21223_() > player.m_21233_())
			player.m_21153_(player.m_21233_());
		player.m_5661_(Component.m_237113_("\u00a7aYour CE and health values were repaired."), false);
	}
}
