/*
 * Makes another player an ally of the caller by giving both the same friend_num. If the caller's
 * friend_num is 0, a fresh one is drawn first, so the shared value is never 0. Each player's value
 * is written twice: to the entity's persistent data and to the addon's player-variables
 * capability, which is then synced to that player's client. Both players get a chat message at the
 * end.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * /jjkuFriend: makes the "Friend" player an ally by giving them the player's friend_num, the
 * number by which techniques tell allies apart. A friend_num of 0 means none, so an unset one is
 * drawn first.
 */
public class JJKUFrienddProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		ServerPlayer friend;
		try {
			// If the Friend argument fails to resolve, the caller gets the error in red and the
			// command stops before anything is written.
			friend = EntityArgument.m_91474_(arguments, "Friend");
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
			player.m_5661_(Component.m_237113_("\u00a7c" + e.getMessage()), false);
			return;
		}
		// This check comes before any write, so pointing the command at yourself leaves your
		// friend_num as it was.
		if (friend == player) {
			player.m_5661_(Component.m_237113_("\u00a7cYou can't add yourself as an ally!"), false);
			return;
		}
		double friendNum = player.getPersistentData().m_128459_("friend_num");
		if (friendNum == 0) {
			// Math.random() returns values in [0, 1) and can return 0, which is the "none" value;
			// the 0.0001 floor keeps the drawn number nonzero, so 0.00003 becomes 0.0001.
			friendNum = Math.max(0.0001, Math.random());
			player.getPersistentData().m_128347_("friend_num", friendNum);
		}
		friend.getPersistentData().m_128347_("friend_num", friendNum);
		// The lambdas below need an effectively final copy of friendNum.
		final double _num = friendNum;
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.friend_num = _num;
			capability.syncPlayerVariables(player);
		});
		friend.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.friend_num = _num;
			capability.syncPlayerVariables(friend);
		});
		player.m_5661_(Component.m_237113_("\u00a7a" + friend.m_7755_().getString() + " is now your ally."), false);
		friend.m_5661_(Component.m_237113_("\u00a7a" + player.m_7755_().getString() + " made you their ally."), false);
	}
}
