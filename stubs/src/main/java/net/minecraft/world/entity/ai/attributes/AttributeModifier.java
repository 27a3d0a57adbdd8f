// Stand-in for Minecraft: AttributeModifier, with only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
	private final UUID id;
	private final String name;
	private final double amount;
	private final Operation operation;

	public enum Operation {
		ADDITION,
		MULTIPLY_BASE,
		MULTIPLY_TOTAL;
	}

	public AttributeModifier(UUID id, String name, double amount, Operation operation) {
		this.id = id;
		this.name = name;
		this.amount = amount;
		this.operation = operation;
	}

	public AttributeModifier(String name, double amount, Operation operation) {
		this(UUID.randomUUID(), name, amount, operation);
	}

	/** getAmount */
	public double m_22218_() {
		return amount;
	}

	/** getId */
	public UUID m_22209_() {
		return id;
	}

	/** getOperation */
	public Operation m_22217_() {
		return operation;
	}
}
