// Stand-in for Minecraft: OwnableEntity, with only what the mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
	default java.util.UUID m_21805_() {
		return null;
	}

	default net.minecraft.world.entity.LivingEntity m_269323_() {
		return null;
	}
}
