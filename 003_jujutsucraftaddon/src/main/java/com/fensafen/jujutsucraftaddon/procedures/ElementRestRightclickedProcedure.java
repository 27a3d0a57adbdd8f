/*
 * Clears the player's element on right-click and consumes one item of the kind held in the main
 * hand.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ElementRestRightclickedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			final String _value = "";
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Element = _value;
				capability.syncPlayerVariables(entity);
			});
		}
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = entity instanceof LivingEntity _ent ? _ent.getMainHandItem() : ItemStack.EMPTY;
			// Matches on item type only, so the one item removed may come from any inventory or
			// crafting slot holding that item, not necessarily the held stack.
			_player.getInventory().clearOrCountMatchingItems(p -> _stktoremove.getItem() == p.getItem(), 1, _player.inventoryMenu.getCraftSlots());
		}
	}
}
