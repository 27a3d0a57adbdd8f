/*
 * Opens the mastery screen through JjkuClientProxy, but only when world.m_5776_() is true; a null
 * entity returns before that check.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class OpenMastery {

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (world.m_5776_()) {
			JjkuClientProxy.openMasteryScreen();
		}

	}
}
