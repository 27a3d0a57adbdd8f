// Stand-in for Minecraft: AttributeInstance, with only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
	private final Attribute attribute;
	private double baseValue;
	private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

	public AttributeInstance(Attribute attribute, double baseValue) {
		this.attribute = attribute;
		this.baseValue = baseValue;
	}

	/** setBaseValue */
	public void m_22100_(double value) {
		this.baseValue = value;
	}

	/** getBaseValue */
	public double m_22115_() {
		return baseValue;
	}

	/** getModifier */
	public AttributeModifier m_22111_(UUID id) {
		return modifiers.get(id);
	}

	/** removeModifier(UUID) */
	public void m_22120_(UUID id) {
		modifiers.remove(id);
	}

	/** removeModifier(AttributeModifier) */
	public void m_22130_(AttributeModifier modifier) {
		modifiers.remove(modifier.m_22209_());
	}

	/** addTransientModifier */
	public void m_22125_(AttributeModifier modifier) {
		if (modifiers.containsKey(modifier.m_22209_()))
			throw new IllegalArgumentException("Modifier is already applied on this attribute!");
		modifiers.put(modifier.m_22209_(), modifier);
	}

	/** addPermanentModifier */
	public void m_22118_(AttributeModifier modifier) {
		// Adds the modifier just as a transient one; in Minecraft a permanent modifier is also
		// recorded so that it is saved with the entity.
		m_22125_(modifier);
	}

	/** getModifiers(Operation) */
	public List<AttributeModifier> m_22104_(AttributeModifier.Operation operation) {
		List<AttributeModifier> list = new ArrayList<>();
		for (AttributeModifier m : modifiers.values())
			if (m.m_22217_() == operation)
				list.add(m);
		return list;
	}

	/** getValue: base, plus the additions, times (1 + the base multipliers), times each total multiplier, clamped by the attribute. */
	public double m_22135_() {
		double base = baseValue;
		for (AttributeModifier m : m_22104_(AttributeModifier.Operation.ADDITION))
			base += m.m_22218_();
		double value = base;
		for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE))
			value += base * m.m_22218_();
		for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL))
			value *= 1.0D + m.m_22218_();
		return attribute.m_6740_(value);
	}

	public void setBaseValue(double value) {
		m_22100_(value);
	}

	public AttributeModifier getModifier(UUID id) {
		return m_22111_(id);
	}

	public void removeModifier(AttributeModifier modifier) {
		m_22130_(modifier);
	}

	public double getBaseValue() {
		return m_22115_();
	}

	public void addTransientModifier(AttributeModifier modifier) {
		m_22125_(modifier);
	}
}
