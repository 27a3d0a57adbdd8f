/*
 * Replaces the first double literal 1.0 in the level-one spawn procedure's execute with 0.5,
 * wherever that literal is used.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.procedures.SpawnLevel1Procedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(SpawnLevel1Procedure.class)
public abstract class MobSpawning1Mixin {

	/**
	 * ordinal 0 selects only the first 1.0 constant in execute; any later 1.0 literals keep their
	 * value.
	 */
	@ModifyConstant(method = "execute", constant = @Constant(doubleValue = 1.0, ordinal = 0), remap = false)
	private static double modifyMobSpawnChance(double constant) {
		return constant / 2.0d;
	}
}
