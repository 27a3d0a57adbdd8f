package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Technique tick of Sun Wukong (technique 100, skills 10000 to 10099). Slot 0 is Wukong's Wrath,
 * slot 1 makes a hair clone; each runs once and then ends the cursed technique effect, as does any
 * other slot.
 */
public class CursedTechniqueWukong {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (!world.m_5776_()) {
			int slot = (int) Math.round(entity.getPersistentData().m_128459_("skill")) - 10000;
			if (slot == 0) {
				WukongWrath.execute(world, x, y, z, entity);
			} else if (slot == 1) {
				SpawnFakeCloneProcedure.execute(world, x, y, z, entity);
			}
		}
		if (entity instanceof LivingEntity livingEntity)
			livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}
}
