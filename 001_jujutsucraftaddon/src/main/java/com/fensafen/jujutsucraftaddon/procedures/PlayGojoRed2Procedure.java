package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class PlayGojoRed2Procedure {
	/**
	 * The Tactical Mode animation of Red, played on the player and everyone tracking the player.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity instanceof ServerPlayer sp)
			ExtensionAnimPlayPacket.sendToTrackers(sp, "gojo_red_2");
	}
}
