/*
 * Spends curse power from the player's PlayerCursePower through JJKURCEMath.spend. A base amount
 * of 150 is always spent, and a further 500 when the "skill" persistent value is 2120 or 720. Each
 * charge reads the current value, computes the new one and writes it back with a sync. For
 * example, skill 720 makes two spend calls: first with 150, then with 500 on the reduced result.
 * The world argument is only checked for null.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class RemoveCE {
	public static void execute(Entity entity, Level world) {
		if (entity == null || world == null)
			return;
		{
			// With no capability present, orElse gives a fresh default to read from, and ifPresent
			// below then writes nothing.
			double cursePower = JJKURCEMath.spend((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower,
					150);
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
				vars.PlayerCursePower = cursePower;
				vars.syncPlayerVariables(entity);
			});
		}
		if (entity.getPersistentData().getDouble("skill") == 2120) {
			{
				// This read sees the 150 charge, because the first ifPresent changed the same
				// capability object.
				double cursePower = JJKURCEMath.spend((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower,
						500);
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
					vars.PlayerCursePower = cursePower;
					vars.syncPlayerVariables(entity);
				});
			}
		} else if (entity.getPersistentData().getDouble("skill") == 720) {
			{
				double cursePower = JJKURCEMath.spend((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower,
						500);
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
					vars.PlayerCursePower = cursePower;
					vars.syncPlayerVariables(entity);
				});
			}
		}
	}
}
