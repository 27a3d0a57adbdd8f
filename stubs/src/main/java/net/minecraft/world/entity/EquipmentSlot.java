// Stand-in for Minecraft: EquipmentSlot, with only what the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
	HEAD,
	MAINHAND,
	OFFHAND,
	CHEST,
	LEGS,
	FEET,
	;

	public enum Type {
		HAND,
		ARMOR;
	}

	/** getType */
	public Type m_20743_() {
		return this == MAINHAND || this == OFFHAND ? Type.HAND : Type.ARMOR;
	}

	public int m_20749_() {
		return switch (this) {
			case FEET, MAINHAND -> 0;
			case LEGS, OFFHAND -> 1;
			case CHEST -> 2;
			case HEAD -> 3;
		};
	}
}
