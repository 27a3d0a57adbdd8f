/*
 * Sets up a newly spawned blue entity. It gets endless blue and vanilla effects and is made
 * invulnerable. Its jujutsucraft:size attribute base is set to 20.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class BlueEntityOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BLUE_EFFECT.get(), -1, 1, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false));
		}
		entity.m_20331_(true);
		{
			// The size attribute is looked up by registry name. If the entity lacks that
			// attribute, its size is left unchanged.
			AttributeInstance _attribute = ((LivingEntity) entity).m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size")));
			if (_attribute != null)
				_attribute.m_22100_(20);
		}
	}
}
