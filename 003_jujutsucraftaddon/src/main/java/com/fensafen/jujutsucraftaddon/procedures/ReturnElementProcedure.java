package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnElementProcedure {
	/**
	 * The element the player chose, as stored; "" when none is chosen. Callers add the "Element:"
	 * label themselves.
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Element;
	}
}
