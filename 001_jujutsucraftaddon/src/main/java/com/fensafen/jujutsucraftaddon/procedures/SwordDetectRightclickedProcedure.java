/*
 * Shows a player the number stored under its persistent "skill" key in chat. The m_5776_ check
 * keeps this to the server side, so the message is sent once.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SwordDetectRightclickedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_()) {
			_player.m_5661_(Component.m_237113_(("Your Skill is: ") + entity.getPersistentData().m_128459_("skill")), false);
		}
	}
}
