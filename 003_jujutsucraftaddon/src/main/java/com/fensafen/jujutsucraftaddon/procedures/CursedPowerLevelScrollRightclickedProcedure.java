/*
 * Using the scroll raises the entity's stored CursedLevel by 100 and syncs it. For players, it
 * then removes one scroll from the inventory.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CursedPowerLevelScrollRightclickedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			// When the capability is absent, the read falls back to a fresh PlayerVariables, but
			// the ifPresent write below is then skipped, so nothing changes.
			double _setval = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).CursedLevel + 100.0;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.CursedLevel = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		if (entity instanceof Player _player) {
			// This stack serves only to name the item. Removal matches by item alone, so any
			// scroll stack counts, whatever its data.
			ItemStack _setstack = new ItemStack(JujutsucraftaddonModItems.CURSED_POWER_LEVEL_SCROLL.get());
			// Consume one scroll from the player's inventory
			_player.m_150109_().m_36022_(p -> _setstack.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
	}
}
