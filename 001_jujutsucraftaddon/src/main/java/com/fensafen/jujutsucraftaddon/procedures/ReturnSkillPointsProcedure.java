/*
 * Formats the skill point count sp as text, reading default variables when the capability is
 * absent.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnSkillPointsProcedure {
	/**
	 * The skill point line of the progression tab.
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// The long cast truncates the fraction, so 3.9 displays as 3. A null entity returns an
		// empty string.
		return "Skill Points: " + (long) vars.sp;
	}
}
