package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ClanChangerRollSlot1Procedure {
	/**
	 * Non-player entities are ignored; for players the current clan is stored under slot 1.
	 */
	public static void execute(Entity entity) {
		if (entity instanceof Player player) {
			ClanSystemManager.storeCurrentClan(player, 1);
		}
	}
}
