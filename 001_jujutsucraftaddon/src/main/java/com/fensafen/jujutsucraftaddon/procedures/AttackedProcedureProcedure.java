/*
 * With about a one-in-twenty chance per call, shows four particle types one block above the given
 * position and deals a flat 60 curse damage to the entity, scaled by the global domain damage
 * multiplier.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AttackedProcedureProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (Math.random() < 0.05f) {
			// A count of 0 sends one particle whose offsets act as motion scaled by speed 1, so
			// zero offsets leave it still; particles appear only on a server level.
			if (world instanceof ServerLevel _level)
				_level.sendParticles((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_1.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			if (world instanceof ServerLevel _level)
				_level.sendParticles((SimpleParticleType) (JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			if (world instanceof ServerLevel _level)
				_level.sendParticles((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			if (world instanceof ServerLevel _level)
				_level.sendParticles((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			float damage = 60f;
			double damageMult = GameChangeManager.getDamageMult("domain_global");
			// Only a positive multiplier other than 1 scales the damage, so 1.5 gives 90, while
			// zero or a negative value leaves it at 60.
			if (damageMult > 0 && damageMult != 1.0) damage = (float) (damage * damageMult);
			// getHolderOrThrow throws if jujutsucraft:damage_curse is not in the damage type
			// registry.
			entity.hurt(new DamageSource(world.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("jujutsucraft:damage_curse")))), damage);
		}
	}
}
