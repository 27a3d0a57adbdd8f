/*
 * Gives the calling player one Kogane Points item, but only while the JJKU_CULLING_GAMES game rule
 * is on. When the rule is off, the player gets a red chat notice naming the rule and no item.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * /jjkuKogane: gives the player a Kogane Points item while the Culling Games rule is on.
 */
public class KoganeItemProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		if (!world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_CULLING_GAMES)) {
			player.m_5661_(Component.m_237113_("\u00a7cThe Culling Games are off (jjkuCullingGames = false)."), false);
			return;
		}
		// ItemHandlerHelper puts the stack into the inventory and drops it at the player's
		// position if the inventory has no room.
		ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(JujutsucraftaddonModItems.KOGANE_POINTS.get()));
	}
}
