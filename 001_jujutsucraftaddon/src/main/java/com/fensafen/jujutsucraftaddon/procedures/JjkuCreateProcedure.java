/*
 * Creates a team by setting the player's Team to the trimmed name, after checking the player has
 * none and that the last creation was at least 600 ticks ago; the creation time is stored in the
 * player's persistent data.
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
 * /jjkuCreateTeam: makes the player the first member of a new team. One team per player, and 30
 * seconds (600 ticks) between two new teams.
 */
public class JjkuCreateProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		String teamName = StringArgumentType.getString(arguments, "teamName").trim();
		// A blank or all-space name ends the command without a message.
		if (teamName.isEmpty())
			return;
		String current = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Team;
		if (!current.isEmpty()) {
			player.m_5661_(Component.m_237113_("\u00a7cYou are already in the team " + current + ". Leave it first with /jjkuLeaveTeam."), false);
			return;
		}
		long now = player.m_9236_().m_46467_();
		long last = player.getPersistentData().m_128454_("jjkuTeamCreatedAt");
		// A stamp of 0 or less counts as no earlier team, and a current time below the stamp also
		// skips the wait.
		if (last > 0 && now >= last && now - last < 600) {
			// Integer math rounds up: 100 ticks since the stamp gives (600 - 100) / 20 + 1 = 26
			// seconds, and 599 gives 1.
			player.m_5661_(Component.m_237113_("\u00a7cWait " + ((600 - (now - last)) / 20 + 1) + " seconds before creating a new team."), false);
			return;
		}
		player.getPersistentData().m_128356_("jjkuTeamCreatedAt", now);
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Team = teamName;
			capability.syncPlayerVariables(player);
		});
		player.m_5661_(Component.m_237113_("\u00a7aTeam " + teamName + " created. Invite players with /jjkuInviteTeam <player>."), false);
	}
}
