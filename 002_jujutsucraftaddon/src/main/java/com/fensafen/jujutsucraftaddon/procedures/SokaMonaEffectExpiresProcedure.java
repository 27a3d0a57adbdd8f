package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SokaMonaEffectExpiresProcedure {
	/**
	 * Ends the soka clip that the start procedure locked and played, then awakens the Six Eyes
	 * through AwakeningEffectStartedappliedProcedure, which sets the Six Eyes flag the quest waits
	 * for.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof ServerPlayer sp) {
			ExtensionAnimPlayPacket.setAnimState(sp, "soka", 0);
			ExtensionAnimPlayPacket.sendToTrackers(sp, ExtensionAnimPlayPacket.CANCEL);
		}
		AwakeningEffectStartedappliedProcedure.execute(world, x, y, z, entity);
	}
}
