/*
 * When the fainted effect ends, stops the player's animation if this runs on the client, then
 * passes the kill command for the entity to ProcedureCommandHelper three times.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.PlayerAnimationHelper;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

public class FaintedEffectExpiresProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity.m_9236_().m_5776_() && entity instanceof AbstractClientPlayer player) {
			PlayerAnimationHelper.stop(player);
		}
		ProcedureCommandHelper.runServerCommand(entity, "kill");
		ProcedureCommandHelper.runServerCommand(entity, "kill");
		ProcedureCommandHelper.runServerCommand(entity, "kill");
	}
}
