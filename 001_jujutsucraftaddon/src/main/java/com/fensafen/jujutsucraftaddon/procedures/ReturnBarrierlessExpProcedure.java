/*
 * Builds a tooltip string from BarrierlessCount. The count comes from the addon capability, or
 * from default variables when that capability is absent.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnBarrierlessExpProcedure {
	/**
	 * The barrierless domain line of the mastery tooltip; 200 domain starts perfect it.
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// The cast to long drops any fraction, so 12.9 shows as 12. A null entity yields an empty
		// string instead.
		return "Barrierless EXP: " + (long) vars.BarrierlessCount + "/200";
	}
}
