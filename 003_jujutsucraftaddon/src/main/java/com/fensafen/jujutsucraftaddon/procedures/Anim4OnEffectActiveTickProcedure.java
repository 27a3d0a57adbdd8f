/*
 * Deals 1 point of damage to the entity with the damage type jujutsucraft:start_animation, which
 * is looked up through the world's registry access on each call.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class Anim4OnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		{
			// getHolderOrThrow throws if this id is not registered in the world's damage type
			// registry.
			ResourceKey<DamageType> _dmgKey = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:start_animation"));
			DamageSource _dmgSource = new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(_dmgKey));
			entity.m_6469_(_dmgSource, (float) 1);
		}
	}
}
