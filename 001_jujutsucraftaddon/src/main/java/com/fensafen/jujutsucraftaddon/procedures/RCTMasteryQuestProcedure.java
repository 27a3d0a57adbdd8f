package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class RCTMasteryQuestProcedure {
	/**
	 * Starts the RCT mastery quest at step 1 ("Talk With Yuta") once the secret RCT route is open
	 * (ReturnSecretProcedure). A quest already started keeps its step.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (!ReturnSecretProcedure.execute(entity))
			return;
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Mastery != 0)
			return;
		double _setval = 1;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Mastery = _setval;
			capability.syncPlayerVariables(entity);
		});
	}
}
