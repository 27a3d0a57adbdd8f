/*
 * Builds the quest description label: a null entity gives an empty string, otherwise the string of
 * the "dialoguedesc" component, followed by QuestStateService's description of the visible quest.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ReturnDescProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return Component.m_237115_("dialoguedesc").getString() + QuestStateService.getVisibleQuestDescription(entity);
	}
}
