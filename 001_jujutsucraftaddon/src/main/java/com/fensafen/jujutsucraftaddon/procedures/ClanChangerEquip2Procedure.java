package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ClanChangerEquip2Procedure {
	/**
	 * Non-player entities are ignored; for players the clan stored in slot 2 becomes the active clan.
	 */
	public static void execute(Entity entity) {
		if (entity instanceof Player player) {
			ClanSystemManager.equipStoredClan(player, 2);
		}
	}
}
