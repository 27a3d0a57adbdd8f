/*
 * Clears the player's Team string in the addon capability, syncs it, and tells the player which
 * team they left. An empty Team means no team, and in that case the command only reports it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * /jjkuLeaveTeam: takes the player out of their team.
 */
public class LeaveTeamProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		String current = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Team;
		if (current.isEmpty()) {
			player.m_5661_(Component.m_237113_("\u00a7cYou are not in a team."), false);
			return;
		}
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Team = "";
			capability.syncPlayerVariables(player);
		});
		// current was read before the clear, so the message still names the old team.
		player.m_5661_(Component.m_237113_("\u00a7eYou left the team " + current + "."), false);
	}
}
