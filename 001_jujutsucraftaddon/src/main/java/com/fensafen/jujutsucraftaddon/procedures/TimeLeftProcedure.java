package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class TimeLeftProcedure {
	/**
	 * The overlay text: the copied technique's remaining time in seconds (TimeLeft counts ticks).
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		double ticks = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).TimeLeft;
		return "Time Left: " + (long) Math.ceil(ticks / 20.0) + "s";
	}
}
