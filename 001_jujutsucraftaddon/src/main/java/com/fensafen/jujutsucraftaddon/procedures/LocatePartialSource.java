package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.procedures.LocateRikaProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Gate of YutaAIProcedure: the Culling Games Yuta acts only while his Rika source is found, as
 * JJC's Rika check decides for its own Yuta.
 */
public class LocatePartialSource {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null || world == null)
			return false;
		return LocateRikaProcedure.execute(world, entity);
	}
}
