/*
 * Resets the calling server player's quest by clearing its display through QuestStateService with
 * source NONE, then confirms in chat. Callers that are not server players get nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.QuestDisplaySource;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * /jjkuResetQuest: clears the player's active quest and its description.
 */
public class JjkuResetProcedure {
	public static void execute(Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return;
		QuestStateService.clearDisplay(player, QuestDisplaySource.NONE);
		player.m_5661_(Component.m_237113_("Your active quest was reset."), false);
	}
}
