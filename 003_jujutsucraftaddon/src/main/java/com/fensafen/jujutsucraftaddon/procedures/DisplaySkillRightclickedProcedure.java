/*
 * Sends a player a chat line with the selected technique number, rounded to a whole number, and
 * its name, both read from the jujutsucraft player variables. For example, 3.0 and "Name" give
 * "Skill: 3 Name".
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Shows the player the number and name of the selected technique skill.
 */
public class DisplaySkillRightclickedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// When the capability is missing, a new default PlayerVariables is read instead of
		// failing.
		JujutsucraftModVariables.PlayerVariables jjc = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// The line is sent only when the player's level is not client side, so it does not appear
		// twice.
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Skill: " + Math.round(jjc.PlayerSelectCurseTechnique) + " " + jjc.PlayerSelectCurseTechniqueName), false);
	}
}
