package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * The Six Eyes overlay: the power and technique of the entity looked at. The work is
 * DisplaySixEyes1Procedure's.
 */
public class DisplayOverlayProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		DisplaySixEyes1Procedure.execute(world, entity);
	}
}
