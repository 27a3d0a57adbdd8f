// Stand-in for Minecraft: AttributeMap, with only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
	private final AttributeSupplier supplier;
	private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

	/** The entity's attributes: the supplier's base values; any attribute it lacks (or all, with no supplier) is there at its default value when asked for. */
	public AttributeMap(AttributeSupplier supplier) {
		this.supplier = supplier;
	}

	/** getInstance */
	public AttributeInstance m_22146_(Attribute attribute) {
		if (attribute == null)
			return null;
		AttributeInstance instance = instances.get(attribute);
		if (instance == null && m_22171_(attribute)) {
			instance = new AttributeInstance(attribute, supplier == null || !supplier.m_22258_(attribute) ? attribute.m_22082_() : supplier.m_22245_(attribute));
			instances.put(attribute, instance);
		}
		return instance;
	}

	/** hasAttribute */
	public boolean m_22171_(Attribute attribute) {
		return attribute != null;
	}

}
