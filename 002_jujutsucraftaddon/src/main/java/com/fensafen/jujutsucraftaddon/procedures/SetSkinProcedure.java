/*
 * Sends a "Sent Packet" message to a player, on the server side only; null and non-player entities
 * are ignored.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SetSkinProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The false flag puts the text in chat rather than on the action bar.
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Sent Packet"), (false));
	}
}
