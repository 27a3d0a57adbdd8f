package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

/**
 * Leaving a race through the Race Changer also leaves the Death Painting state: the death_painting
 * flag is cleared and a Death Painting subrace is reset.
 */
public class ClearDeathPaintingStateProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128379_("death_painting", false);
		if ("Death Painting".equals((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Subrace)) {
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Subrace = "";
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
