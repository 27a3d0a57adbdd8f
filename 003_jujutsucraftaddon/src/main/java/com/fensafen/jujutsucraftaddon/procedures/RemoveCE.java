/*
 * Deducts cursed energy from the base mod's PlayerCursePower. It takes 150 on every call, plus
 * another 500 when the persistent skill value is 2120 or 720. Each deduction reads the current
 * value again and syncs right after writing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class RemoveCE {
	public static void execute(Entity entity, Level world) {
		// The world is only checked for null, and a null world stops the call before any
		// deduction.
		if (entity == null || world == null)
			return;
		double ce = 0;
		// Without the capability, the value is read from a default PlayerVariables, but the write
		// below does nothing because ifPresent skips it.
		ce = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower - 150;
		{
			final double _setval = ce;
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PlayerCursePower = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		// Example: 1000 power with skill 2120 becomes 850 and then 350. With any other skill it
		// stays at 850.
		if ((entity.getPersistentData().m_128459_("skill")) == 2120) {
			ce = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower - 500;
			{
				final double _setval = ce;
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.PlayerCursePower = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		} else if ((entity.getPersistentData().m_128459_("skill")) == 720) {
			ce = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower - 500;
			{
				final double _setval = ce;
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.PlayerCursePower = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
