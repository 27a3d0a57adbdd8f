/*
 * Handles the end of a manifestation effect for an entity. Entities whose registry id starts with
 * "jujutsucraft" are removed. Any other entity has both cursed techniques set to 5 in the base
 * mod's player data, may lose one Kenjaku technique slot, and gets TimeLeft set to 6000, with each
 * change synced. A CloneEntity is then removed as well, with two thunder particle bursts at the
 * given position.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.CloneEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.RegistryIdSafety;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ManifestationEffectExpiresProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The prefix test also matches "jujutsucraftaddon:" ids, so this mod's own entities take
		// this branch too.
		if (RegistryIdSafety.idOf(entity).startsWith("jujutsucraft")) {
			if (!entity.m_9236_().m_5776_())
				entity.m_146870_();
		} else {
			// Each test in this branch repeats the else condition, so they all pass. The writes
			// still do nothing for an entity that lacks the capability.
			if (!RegistryIdSafety.idOf(entity).startsWith("jujutsucraft"))
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.PlayerCurseTechnique = (double) 5;
					capability.syncPlayerVariables(entity);
				});
			if (!RegistryIdSafety.idOf(entity).startsWith("jujutsucraft"))
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.PlayerCurseTechnique2 = (double) 5;
					capability.syncPlayerVariables(entity);
				});
			if (!RegistryIdSafety.idOf(entity).startsWith("jujutsucraft")) {
				// Two independent draws: half the time nothing is reset, otherwise KenjakuCT1 or
				// KenjakuCT2 is zeroed, so each slot has about a one-in-four chance.
				if (Math.random() <= 0.5) {
					if (Math.random() <= 0.5) {
						{
							double _setval = (double) 0;
							entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.KenjakuCT1 = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					} else {
						{
							double _setval = (double) 0;
							entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.KenjakuCT2 = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
				}
			}
			if (!RegistryIdSafety.idOf(entity).startsWith("jujutsucraft")) {
				{
					double _setval = (double) 6000;
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.TimeLeft = _setval;
						capability.syncPlayerVariables(entity);
					});
				}
			}
		}
		if (entity instanceof CloneEntity) {
			if (!entity.m_9236_().m_5776_())
				entity.m_146870_();
			// Particles use the x, y, z passed in, not the entity's own position.
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.THUNDER_BLUEE.get()), x, y, z, 5, 0, 0, 0, 1);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get()), x, y, z, 5, 0, 0, 0, 1);
		}
	}
}
