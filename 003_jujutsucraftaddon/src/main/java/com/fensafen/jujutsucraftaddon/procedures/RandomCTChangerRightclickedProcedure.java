package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;

import java.util.HashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RandomCTChangerRightclickedProcedure {
	/**
	 * One Random CT Changer pays for one CT roll over the whole pool, followed by the same
	 * cleanup a reroll from the menu gets.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || player.m_9236_().m_5776_())
			return;
		if (CtRerollHelper.blockedByYutaCopy(player))
			return;
		// Nothing is spent when no CT can be rolled.
		TestProcedureeProcedure.calculateCTRanges();
		if (TestProcedureeProcedure.selectRandomCT() == null) {
			player.m_5661_(Component.m_237113_("No CT can be rolled. All CT chances are 0."), true);
			return;
		}
		ItemStack stackToRemove = new ItemStack(JujutsucraftaddonModItems.RANDOM_CT_CHANGER.get());
		player.m_150109_().m_36022_(p -> stackToRemove.m_41720_() == p.m_41720_(), 1, player.f_36095_.m_39730_());
		TestProcedureeProcedure.execute(world, x, y, z, player, new HashMap<>());
		CtRerollHelper.applyRerollCleanup(player);
	}
}
