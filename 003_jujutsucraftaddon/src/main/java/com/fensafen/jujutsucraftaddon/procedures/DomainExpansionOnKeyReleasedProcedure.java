/*
 * Sets the entity's pressed capability value back to 0 on key release and syncs it; a null entity
 * or one without the capability is left untouched.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class DomainExpansionOnKeyReleasedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			final double _value = 0;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.pressed = _value;
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
