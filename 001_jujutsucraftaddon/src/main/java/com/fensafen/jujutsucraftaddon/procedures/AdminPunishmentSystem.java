package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles a player who uses Admin Gojo (technique 777) without permission: the attempt goes to the
 * audit log as a SECURITY entry, which is sent to the subscribed admins, and Admin Gojo is taken
 * away.
 */
public class AdminPunishmentSystem {
	public static void reportAndPunish(ServerPlayer player) {
		if (player == null)
			return;
		JjkuAuditLog.log(JjkuAuditLog.Category.SECURITY, player, "ADMIN_GOJO_DENIED", "used Admin Gojo without permission");
		AdminGojoDeactivateProcedure.cleanup(player);
		player.m_5661_(Component.m_237113_("\u00a7cYou are not allowed to use Admin Gojo. This was reported."), false);
	}
}
