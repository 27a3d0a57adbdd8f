package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Installs the Wood carrier entities' default attribute maps. ALL Wood entities
 * are added unconditionally so none of them is ever missing its attributes.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WoodRegistration {

	private WoodRegistration() {}

	/**
	 * Every Wood entity type must be registered here, because a type left out has no default
	 * attribute map. Only the domain damage carrier changes a base value.
	 */
	@SubscribeEvent
	public static void attributes(EntityAttributeCreationEvent event) {
		// Domain damage carrier: base attack damage set to zero.
		event.put(JujutsucraftaddonModEntities.WOOD_DOMAIN_DAMAGE_CARRIER.get(),
				WoodShootingEntity.attributes()
						.m_22268_(Attributes.f_22281_, 0.0).m_22265_());
		// Shooting, barrage, slam and follow all reuse the shooting entity's attribute builder
		// unchanged.
		event.put(JujutsucraftaddonModEntities.WOOD_SHOOTING.get(), WoodShootingEntity.attributes().m_22265_());
		event.put(JujutsucraftaddonModEntities.WOOD_BARRAGE.get(), WoodShootingEntity.attributes().m_22265_());
		event.put(JujutsucraftaddonModEntities.WOOD_SLAM.get(), WoodShootingEntity.attributes().m_22265_());
		event.put(JujutsucraftaddonModEntities.WOOD_FOLLOW.get(), WoodShootingEntity.attributes().m_22265_());
		event.put(JujutsucraftaddonModEntities.WOOD_FRAGMENT.get(),
				WoodFragmentEntity.attributes().m_22265_());
	}
}
