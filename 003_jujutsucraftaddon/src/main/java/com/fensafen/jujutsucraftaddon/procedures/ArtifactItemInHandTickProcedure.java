/*
 * On each call, if the item's Absorb flag is set, moves 5 cursed energy from the entity's
 * PlayerCursePower into the item's CE tag.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class ArtifactItemInHandTickProcedure {

	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		CompoundTag tag = itemstack.m_41784_();
		if (tag.m_128471_("Absorb")) {
			// The check is strictly greater than 5, so power 12 becomes 7 with CE up by 5, while
			// exactly 5 transfers nothing; a missing capability reads as the default and skips
			// this.
			if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower > 5) {
				// The item is credited before the player is debited, and the debit only applies
				// when the capability is present.
				tag.m_128347_("CE", tag.m_128459_("CE") + 5);
				final double _setval = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower - 5;
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.PlayerCursePower = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
