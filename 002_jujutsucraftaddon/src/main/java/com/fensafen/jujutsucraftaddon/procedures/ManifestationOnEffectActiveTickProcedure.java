package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ManifestationOnEffectActiveTickProcedure {
	/**
	 * Counts TimeLeft down by one per call and removes the effect once it reads 0. An entity without the addon's
	 * variables (Rika's mist) has no TimeLeft and keeps the effect for its duration.
	 */
	public static void execute(Entity entity) {
		if (entity == null) {
			return;
		}
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).TimeLeft > 0) {
			// The value is read before the write and then synced. Starting from 3, the effect is
			// removed on the fourth call.
			double _setval = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).TimeLeft - 1;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.TimeLeft = _setval;
				capability.syncPlayerVariables(entity);
			});
		} else if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).TimeLeft == 0
				&& entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).isPresent()
				&& (entity instanceof LivingEntity _entity))
			_entity.m_21195_(JujutsucraftaddonModMobEffects.MANIFESTATION.get());
	}
}
