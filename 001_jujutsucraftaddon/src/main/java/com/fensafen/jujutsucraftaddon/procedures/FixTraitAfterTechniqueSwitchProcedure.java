package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;

/**
 * After a technique switch the trait flags and bonuses are applied again for the current trait.
 * The work is ApplyAddonTraitProcedure's.
 */
public class FixTraitAfterTechniqueSwitchProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ApplyAddonTraitProcedure.execute(entity);
	}
}
