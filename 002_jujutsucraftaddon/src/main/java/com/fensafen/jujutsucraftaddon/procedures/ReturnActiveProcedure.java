package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import net.minecraft.world.entity.Entity;

/**
 * Determines whether the entity has a visible quest.
 */
public class ReturnActiveProcedure {
	/**
	 * No null guard here, unlike the other Return procedures; the entity is passed on as is.
	 */
	public static boolean execute(Entity entity) {
		return QuestStateService.hasVisibleQuest(entity);
	}
}
