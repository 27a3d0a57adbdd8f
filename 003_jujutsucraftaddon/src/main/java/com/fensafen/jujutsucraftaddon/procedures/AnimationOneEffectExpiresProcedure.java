/*
 * Sets the AttackAnimation player variable to 0 and syncs it. Entities without the
 * player-variables capability are left unchanged.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class AnimationOneEffectExpiresProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double setVal = (double) (0);
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(given -> {
			final var newCap = given;
			newCap.AttackAnimation = setVal;
			newCap.syncPlayerVariables(entity);
		});
	}
}
