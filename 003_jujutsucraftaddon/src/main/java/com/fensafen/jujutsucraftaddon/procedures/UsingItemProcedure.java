/*
 * Turns the player's curse power into "CE" charge stored on the artifact item's tag, one point per
 * call, when the item in use is the addon's artifact.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class UsingItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		double te = 0;
		if (JujutsucraftaddonModItems.ARTIFACT.get() == itemstack.getItem()) {
			// If the capability is absent, a fresh PlayerVariables supplies the value. The check
			// is strictly greater than 5, so 6 gives CE +1 and power 5, while 5 does nothing.
			if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables()))
					.PlayerCursePower > 5.0) {
				itemstack.getOrCreateTag().putDouble("CE", (itemstack.getOrCreateTag().getDouble("CE") + 1));
				{
					final double _value = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower - 1;
					// The new value is written and synced only when the capability exists.
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.PlayerCursePower = _value;
						capability.syncPlayerVariables(entity);
					});
				}
			}
		}
	}
}
