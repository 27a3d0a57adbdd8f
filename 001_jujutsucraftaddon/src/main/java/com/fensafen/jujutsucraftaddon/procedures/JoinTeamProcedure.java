/*
 * Joins a team only when the trimmed name matches the invite kept in the player's persistent data,
 * then removes that invite and sets Team.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * /jjkuTeamJoin: joins the team named by "teamName" when the player holds an invite to it.
 */
public class JoinTeamProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		String teamName = StringArgumentType.getString(arguments, "teamName").trim();
		String current = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Team;
		// A player already in a team must leave first, and this check runs before the invite is
		// looked at.
		if (!current.isEmpty()) {
			player.m_5661_(Component.m_237113_("\u00a7cYou are already in the team " + current + ". Leave it first with /jjkuLeaveTeam."), false);
			return;
		}
		String invite = player.getPersistentData().m_128461_("jjkuTeamInvite");
		// An empty name is refused up front, so it cannot match an empty stored invite; the match
		// is exact and case-sensitive.
		if (teamName.isEmpty() || !teamName.equals(invite)) {
			player.m_5661_(Component.m_237113_("\u00a7cYou have no invite to the team " + teamName + "."), false);
			return;
		}
		// The invite is removed before joining, so it can be used only once.
		player.getPersistentData().m_128473_("jjkuTeamInvite");
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Team = teamName;
			capability.syncPlayerVariables(player);
		});
		player.m_5661_(Component.m_237113_("\u00a7aYou joined the team " + teamName + "."), false);
	}
}
