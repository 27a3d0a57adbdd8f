/*
 * Takes a level, damage source and entity, but its body is empty, so a call changes nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class MahoragaAdaptedProcedure {
	public static void execute(LevelAccessor world, DamageSource damagesource, Entity entity) {
	}
}
