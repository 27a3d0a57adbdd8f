/*
 * Gives a visual scale for the cleave web model that grows with the entity's jujutsucraft:size
 * attribute: the attribute value plus 10, or 0 for a null entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class CleaveWebModelVisualScaleProcedure
{
	public static double execute(Entity entity)
	{
		if (entity == null) return 0;
		
		// Looks up the attribute by its registry name and reads its current value, and the entity
		// is cast to LivingEntity. For example, a size of 2 gives a scale of 12.
		double jujutsuSize = ((LivingEntity) entity).m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size"))).m_22115_();
		
		// Quanto maior jujutsucraft:size, maior a web
		return jujutsuSize + 10.0;
	}
}
