/*
 * Builds the quest title label: a null entity gives an empty string, otherwise the string of the
 * "dialoguequest" component, followed by QuestStateService's title for the visible quest.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ReturnQuestProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return Component.m_237115_("dialoguequest").getString() + QuestStateService.getVisibleQuestTitle(entity);
	}
}
