/*
 * Grants the extension advancement to a server player who lacks it, and reports the result on the
 * action bar.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class UnlockExtensionProcedure {
	/**
	 * Unlocks the extension technique: grants the jujutsucraftaddon:extension_technique
	 * advancement the extension toggle asks for, once.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Other entities, including client-side players, are ignored.
		if (!(entity instanceof ServerPlayer player))
			return;
		// Checking first avoids a second grant and gives clear feedback.
		if (AdvancementHelper.hasAdvancement(player, "jujutsucraftaddon:extension_technique")) {
			player.m_5661_(Component.m_237113_("Extension is already unlocked."), true);
			return;
		}
		// A failed award sends no message.
		if (SafeGameAccess.awardAdvancement(player, new ResourceLocation("jujutsucraftaddon:extension_technique")))
			player.m_5661_(Component.m_237113_("Extension unlocked."), true);
	}
}
