/*
 * Each tick, this fills in default values for two persistent-data keys whose stored number reads
 * zero, then picks AI by entity class. MakiPreparationEntity runs the Maki AI, and
 * MakiPreparation2Entity occasionally emits a dark blue particle. Every non-null entity, whatever
 * its class, then runs the Gojo school-days AI.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.MakiPreparation2Entity;
import com.fensafen.jujutsucraftaddon.entity.MakiPreparationEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.mcreator.jujutsucraft.procedures.AIGojoSchoolDaysProcedure;
import net.mcreator.jujutsucraft.procedures.AIZeninMakiProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class GojoMangaOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity.getPersistentData().m_128459_("UseCursedTechnique") == 0) {
			entity.getPersistentData().m_128347_("UseCursedTechnique", 0);
		}
		if (entity.getPersistentData().m_128459_("JujutsuSorcerer") == 0) {
			entity.getPersistentData().m_128379_("JujutsuSorcerer", false);
		}
		if (entity instanceof MakiPreparationEntity) {
			AIZeninMakiProcedure.execute(world, x, y, z, entity);
		} else {
			if (entity instanceof MakiPreparation2Entity) {
				// The chance is about one in a million per tick, and the particle spawns 134
				// blocks below the entity's position.
				if (Math.random() < 9.999999974752427e-07) {
					if (world instanceof ServerLevel _level)
						_level.m_8767_(JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get(), x, (y - 134), z, 0, 3, 3, 3, 1);
				}
			}
		}
		AIGojoSchoolDaysProcedure.execute(world, x, y, z, entity);
	}
}
