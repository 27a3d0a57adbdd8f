/*
 * Formats SimpleDomainLevel as a tooltip line, falling back to default variables when the
 * capability is missing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnSimpleProcedure {
	/**
	 * The Simple Domain level line of the mastery tooltip.
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// The long cast truncates the fraction, so 2.7 displays as 2. A null entity gives an empty
		// string.
		return "Simple Domain Level: " + (long) vars.SimpleDomainLevel;
	}
}
