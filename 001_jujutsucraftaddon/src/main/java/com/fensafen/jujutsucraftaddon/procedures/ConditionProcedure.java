package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

/**
 * True while the player has no element yet (empty or "None", quotes ignored), so a Blacksmith may
 * still pick one.
 */
public class ConditionProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		String element = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Element;
		if (element == null)
			return true;
		element = element.replace("\"", "").trim();
		return element.isEmpty() || element.equalsIgnoreCase("None");
	}
}
