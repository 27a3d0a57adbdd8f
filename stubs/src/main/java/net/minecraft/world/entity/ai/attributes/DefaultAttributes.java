// Stand-in for Minecraft: DefaultAttributes, with Forge's additions (the suppliers the mods give in EntityAttributeCreationEvent): the attributes each living entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
	private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new LinkedHashMap<>();

	/** getSupplier: null for a type that was given none. */
	public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
		return SUPPLIERS.get(type);
	}

	/** The map the game hands to EntityAttributeCreationEvent (Forge keeps its additions so). */
	public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> standInForgeSuppliers() {
		return SUPPLIERS;
	}
}
