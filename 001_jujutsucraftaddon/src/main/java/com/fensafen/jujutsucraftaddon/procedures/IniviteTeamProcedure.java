/*
 * Handles a team invite command: it resolves the Player argument, then refuses when the inviter
 * has no team, targets themself, or the target already has one. On success the team name is stored
 * in the target's persistent data and the target gets two chat lines, the second a clickable
 * [JOIN] that runs the join command with that name.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * /jjkuInviteTeam: invites the "Player" argument into the inviter's team. The invite is kept on
 * the invited player and joined by clicking it in chat (/jjkuTeamJoin).
 */
public class IniviteTeamProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		ServerPlayer target;
		try {
			// A failed lookup is reported to the inviter in red with the exception's message and
			// stops the command.
			target = EntityArgument.m_91474_(arguments, "Player");
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
			player.m_5661_(Component.m_237113_("\u00a7c" + e.getMessage()), false);
			return;
		}
		String team = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Team;
		if (team.isEmpty()) {
			player.m_5661_(Component.m_237113_("\u00a7cYou are not in a team. Create one with /jjkuCreateTeam <name>."), false);
			return;
		}
		// Checked after the team test, so a teamless player who targets themself sees the team
		// message first.
		if (target == player) {
			player.m_5661_(Component.m_237113_("\u00a7cYou can't invite yourself!"), false);
			return;
		}
		String targetTeam = target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Team;
		if (!targetTeam.isEmpty()) {
			player.m_5661_(Component.m_237113_("\u00a7c" + target.m_7755_().getString() + " is already in a team."), false);
			return;
		}
		// Only one invite is kept: a new invite overwrites an older one, so only the latest team
		// can be joined.
		target.getPersistentData().m_128359_("jjkuTeamInvite", team);
		target.m_213846_(Component.m_237113_("[Team] ").m_130940_(ChatFormatting.GOLD)
				.m_7220_(Component.m_237113_(player.m_7755_().getString() + " invited you to the team ").m_130940_(ChatFormatting.YELLOW))
				.m_7220_(Component.m_237113_(team).m_130940_(ChatFormatting.GOLD)));
		// Bold green text whose click runs the join command with the team name and whose hover
		// shows which team it joins.
		MutableComponent join = Component.m_237113_("[JOIN]").m_6270_(Style.f_131099_
				.m_131140_(ChatFormatting.GREEN).m_131136_(true)
				.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jjkuTeamJoin " + team))
				.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to join " + team))));
		target.m_213846_(Component.m_237113_("[Team] ").m_130940_(ChatFormatting.GOLD).m_7220_(join));
		// The inviter's confirmation is sent last, after both lines have reached the target.
		player.m_5661_(Component.m_237113_("\u00a7aInvited " + target.m_7755_().getString() + " to the team " + team + "."), false);
	}
}
