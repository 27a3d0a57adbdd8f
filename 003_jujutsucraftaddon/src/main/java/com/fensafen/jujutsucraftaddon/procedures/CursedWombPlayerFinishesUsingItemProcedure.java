/*
 * Runs when a player finishes using the cursed womb item. It may set the addon subrace to "Death
 * Painting" and then removes one cursed womb from the player's inventory. The odds depend on the
 * base mod's PlayerCurseTechnique2: 15% when it is 21 or 10, and 5% for any other value.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class CursedWombPlayerFinishesUsingItemProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// If the capability is missing, a fresh PlayerVariables default is read instead, so the 5%
		// branch applies unless that default is 21 or 10.
		if (((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2) != 21 && ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2) != 10) {
			if (Math.random() <= 0.05) {
				String subrace = "Death Painting";
				// The subrace is set inside ifPresent, so an entity without the addon capability
				// is left unchanged.
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.Subrace = subrace;
					// Syncing right after the write sends the new subrace to the client.
					capability.syncPlayerVariables(entity);
				});
			}
		} else {
			if (((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2) == 21 || ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2) == 10) {
				if (Math.random() <= 0.15) {
					String subrace = "Death Painting";
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.Subrace = subrace;
						capability.syncPlayerVariables(entity);
					});
				}
			}
		}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack((JujutsucraftaddonModItems.CURSED_WOMB.get()));
			// The item is removed by matching item type only, up to a count of 1, so any cursed
			// womb stack loses one item whatever its other data.
			_player.m_150109_().m_36022_(p -> _setstack.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
	}
}
