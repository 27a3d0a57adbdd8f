/*
 * Drives a timed slash animation through the AnimationSlash counter in the player-variables
 * capability. While the counter is from 1 to 79, each call sprays particles around the given
 * position and adds one, syncing the new value. When it reaches 80 it is reset to 0, and a counter
 * at 0 does nothing until it is set to 1. A call that raises 79 to 80 also resets it in the same
 * call, so 80 is never kept.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TojiEffectOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double distance_particle = 0;
		double spawn_particle = 0;
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).AnimationSlash >= 1
				&& (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).AnimationSlash < 80) {
			spawn_particle = 25;
			distance_particle = 5;
			if (world instanceof ServerLevel _level) {
				// 25 passes, each sending one KAI and one HAITI particle, gives 50 particles per
				// call.
				for (int index0 = 0; index0 < (int) (spawn_particle); index0++) {
					// Each axis offset is a random value in [-1, 1) times 5, so particles land
					// anywhere in a 10-block cube centred on x, y, z.
					_level.sendParticles((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI.get()),
							x + Mth.nextDouble(RandomSource.create(), -1, 1) * distance_particle,
							y + Mth.nextDouble(RandomSource.create(), -1, 1) * distance_particle,
							z + Mth.nextDouble(RandomSource.create(), -1, 1) * distance_particle, 1, 0, 0, 0, 0.001);
					_level.sendParticles((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI.get()),
							x + Mth.nextDouble(RandomSource.create(), -1, 1) * distance_particle,
							y + Mth.nextDouble(RandomSource.create(), -1, 1) * distance_particle,
							z + Mth.nextDouble(RandomSource.create(), -1, 1) * distance_particle, 1, 0, 0, 0, 0.001);
				}
			}
			{
				// The incremented value is read first and written only through ifPresent, so an
				// entity without the capability is never changed.
				double _setval = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).AnimationSlash + 1;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.AnimationSlash = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
		// Checked after the increment above, which is what lets 79 go to 80 and back to 0 in one
		// call.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).AnimationSlash == 80) {
			{
				double _setval = 0;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.AnimationSlash = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
