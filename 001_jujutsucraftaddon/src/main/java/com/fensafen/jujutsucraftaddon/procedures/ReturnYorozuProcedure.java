package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

public class ReturnYorozuProcedure {
	/**
	 * True on the Yorozu route: Yorozu's technique (39) as first or second technique.
	 */
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return vars.PlayerCurseTechnique == 39 || vars.PlayerCurseTechnique2 == 39;
	}
}
