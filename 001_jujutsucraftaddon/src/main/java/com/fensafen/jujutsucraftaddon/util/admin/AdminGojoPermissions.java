/*
 * Gates admin features on a server player. A caller passes only when it is non-null, passes the
 * m_20310_ check at level 2, and its m_20148_ UUID is in a fixed set of three. The target, domain,
 * event horizon and finisher checks all delegate to canUse, so they share that single rule.
 */
package com.fensafen.jujutsucraftaddon.util.admin;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class AdminGojoPermissions {

	private static final int REQUIRED_PERMISSION_LEVEL = 2;

	private static final Set<UUID> ALLOWED_UUIDS = Set.of(
			UUID.fromString("00000000-0000-4000-8000-000000000001"),
			UUID.fromString("00000000-0000-4000-8000-000000000002"),
			UUID.fromString("00000000-0000-4000-8000-000000000003"));

	private AdminGojoPermissions() {
	}

	public static boolean canUse(ServerPlayer player) {
		return player != null
				&& player.m_20310_(REQUIRED_PERMISSION_LEVEL)
				&& ALLOWED_UUIDS.contains(player.m_20148_());
	}

	/**
	 * Checks only set membership without the permission level, and returns false for a null UUID.
	 */
	public static boolean isAllowlisted(UUID uuid) {
		return uuid != null && ALLOWED_UUIDS.contains(uuid);
	}

	public static boolean canTarget(ServerPlayer player) {
		return canUse(player);
	}

	public static boolean canDomain(ServerPlayer player) {
		return canUse(player);
	}

	public static boolean canEventHorizon(ServerPlayer player) {
		return canUse(player);
	}

	public static boolean canFinisher(ServerPlayer player) {
		return canUse(player);
	}
}
