/*
 * Closes GUIs for an entity. Any Player has m_6915_ called on it, and if the entity is the
 * client's own player, JjkuClientProxy.closeScreen also runs.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;

public class ProcedureCloseGuis2 {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof Player player) {
			player.m_6915_();
		}
		if (isLocalPlayer(entity)) {
			JjkuClientProxy.closeScreen();
		}
	}

	private static boolean isLocalPlayer(Entity entity) {
		Boolean result = DistExecutor.unsafeCallWhenOn(
			Dist.CLIENT,
			() -> () -> ClientCheck.isLocalPlayer(entity)
		);
		// unsafeCallWhenOn yields null off the client, so a dedicated server always treats the
		// entity as not local.
		return result != null && result;
	}

	@OnlyIn(Dist.CLIENT)
	private static class ClientCheck {
		static boolean isLocalPlayer(Entity entity) {
			Player player = Minecraft.m_91087_().f_91074_;
			// Compares the m_20148_ values of the entity and the client's player, and returns
			// false when no player is present.
			return player != null && player.m_20148_().equals(entity.m_20148_());
		}
	}
}
