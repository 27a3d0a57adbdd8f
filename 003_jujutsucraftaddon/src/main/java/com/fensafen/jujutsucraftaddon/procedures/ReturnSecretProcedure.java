package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnSecretProcedure {
	/**
	 * True once the RCT mastery route is open: 36,000 RCT EXP, the amount that also earns the
	 * reverse_cursed_mastery advancement. It reads the synced RCTCount, so screens can call it.
	 */
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).RCTCount >= 36000;
	}
}
