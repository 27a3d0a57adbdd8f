/*
 * Clears AnimationSlash in the addon's player variables when the Toji effect ends, and syncs the
 * change.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class TojiEffectEffectExpiresProcedure {
	/**
	 * Stops the slash animation that TojiEffectOnEffectActiveTickProcedure advances: AnimationSlash
	 * goes back to 0.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.AnimationSlash = 0;
			// Syncing sends the 0 to clients so the animation stops there too.
			capability.syncPlayerVariables(entity);
		});
	}
}
