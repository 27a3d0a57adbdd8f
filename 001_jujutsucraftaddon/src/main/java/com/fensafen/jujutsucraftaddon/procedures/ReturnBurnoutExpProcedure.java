package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnBurnoutExpProcedure {
	/**
	 * The RCT EXP line of the mastery tooltip; 36,000 unlocks RCT BurnOut and Auto RCT.
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return "RCT EXP: " + (long) vars.RCTCount + "/36000";
	}
}
