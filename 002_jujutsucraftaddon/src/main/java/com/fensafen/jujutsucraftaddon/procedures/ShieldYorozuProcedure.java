/*
 * Draws a sphere of liquid-metal particles around a point by sweeping two angles stored in the
 * entity's persistent data. Tag2 turns a vertical plane around the vertical axis, and Tag3 walks
 * each arc from below the centre to above it. The entity serves only as storage for the angles,
 * which remain afterwards as Tag1 1.5, Tag2 360 and Tag3 90.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ShieldYorozuProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128347_("Tag1", 1.5);
		entity.getPersistentData().m_128347_("Tag2", 0);
		entity.getPersistentData().m_128347_("Tag3", 90);
		// 30 outer steps of 12 degrees take Tag2 from 0 to 348, a full turn. 16 inner steps take
		// Tag3 from 90 to 270, half a circle, giving 480 particles in all.
		for (int index0 = 0; index0 < 30; index0++) {
			for (int index1 = 0; index1 < 16; index1++) {
				// The centre is (x, y+1, z). The horizontal radius comes from Tag1, while the
				// vertical term uses a literal 1.5. Example: Tag3 90 gives y-0.5 directly below
				// the centre, and Tag3 180 with Tag2 0 gives (x, y+1, z-1.5).
				if (world instanceof ServerLevel _level)
					_level.m_8767_((SimpleParticleType) (JujutsucraftModParticleTypes.PARTICLE_LIQUID_METAL.get()),
							x - entity.getPersistentData().m_128459_("Tag1")
									* Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("Tag3")))
									* Math.sin(Math.toRadians(entity.getPersistentData().m_128459_("Tag2"))),
							y + 1 - 1.5 * Math.sin(Math.toRadians(entity.getPersistentData().m_128459_("Tag3"))),
							z + entity.getPersistentData().m_128459_("Tag1")
									* Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("Tag3")))
									* Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("Tag2"))),
							1, 0, 0, 0, 1);
				{
					CompoundTag _entityTag = new CompoundTag();
					// The increment reads Tag3 from a fresh full save of the entity and writes it
					// back by loading the edited save. The next particle then reads the new angle
					// through getPersistentData.
					entity.m_20240_(_entityTag);
					_entityTag.m_128469_("ForgeData").m_128347_("Tag3", (new Object() {
						public double getValue() {
							CompoundTag _compoundTag = new CompoundTag();
							entity.m_20240_(_compoundTag);
							return _compoundTag.m_128469_("ForgeData").m_128459_("Tag3");
						}
					}.getValue()) + 12);
					entity.m_20258_(_entityTag);
				}
			}
			{
				CompoundTag _entityTag = new CompoundTag();
				entity.m_20240_(_entityTag);
				_entityTag.m_128469_("ForgeData").m_128347_("Tag2", (new Object() {
					public double getValue() {
						CompoundTag _compoundTag = new CompoundTag();
						entity.m_20240_(_compoundTag);
						return _compoundTag.m_128469_("ForgeData").m_128459_("Tag2");
					}
				}.getValue()) + 12);
				entity.m_20258_(_entityTag);
			}
			{
				CompoundTag _entityTag = new CompoundTag();
				entity.m_20240_(_entityTag);
				// Tag3 is reset to 90 after each arc, so every arc starts again from the bottom of
				// the sphere.
				_entityTag.m_128469_("ForgeData").m_128347_("Tag3", 90);
				entity.m_20258_(_entityTag);
			}
		}
		// One extra particle is sent two blocks below the given point after the sphere is drawn.
		if (world instanceof ServerLevel _level)
			_level.m_8767_(ParticleTypes.f_123765_, x, y - 2, z, 1, 0, 0, 0, 1);
	}
}
