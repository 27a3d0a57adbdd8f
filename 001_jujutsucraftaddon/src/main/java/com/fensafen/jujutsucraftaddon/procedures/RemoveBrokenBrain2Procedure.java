/*
 * Resets the "brokenBrain" persistent value to 0 and ignores a null entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;

public class RemoveBrokenBrain2Procedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("brokenBrain", 0);
	}
}
