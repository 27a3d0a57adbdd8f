/*
 * Handles using the reverse level scroll. It adds 100 to the addon RCTCount variable, syncs the
 * new value, and then, for players only, removes one scroll from the inventory.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ReverseLevelScrollRightclickedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			// Reads RCTCount with a default-object fallback, so a current value of 250 becomes
			// 350. If the capability is missing, the computed value is discarded because ifPresent
			// skips the write.
			double _setval = (entity
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).RCTCount)
					+ 100;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.RCTCount = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(JujutsucraftaddonModItems.REVERSE_LEVEL_SCROLL.get());
			// Removes at most one item whose type matches the scroll, searching the inventory
			// together with the player's crafting-grid slots.
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
	}
}
