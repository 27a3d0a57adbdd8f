package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SokaMonaEffectStartedappliedProcedure {
	/**
	 * Plays the soka clip on the player and everyone tracking it, and locks the clip for the
	 * effect's length so PlayerAnimTrackingEvents replays it to players who start tracking later.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof ServerPlayer sp))
			return;
		MobEffectInstance soka = sp.m_21124_(JujutsucraftaddonModMobEffects.SOKA_MONA.get());
		int ticks = soka != null ? soka.m_19557_() : 0;
		ExtensionAnimPlayPacket.setAnimState(sp, "soka", ExtensionAnimPlayPacket.now(sp) + ticks);
		ExtensionAnimPlayPacket.sendToTrackers(sp, "soka");
	}
}
