package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnElementProcedure {
	/**
	 * The element line of the profession snapshot: "Your Element: " and the element the player
	 * chose; "" when none is chosen.
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		String element = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Element;
		return element == null || element.isBlank() ? "" : "Your Element: " + element;
	}
}
