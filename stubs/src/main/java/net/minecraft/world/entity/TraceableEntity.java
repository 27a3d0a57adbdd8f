// Stand-in for Minecraft: TraceableEntity, with only what the mod calls.
package net.minecraft.world.entity;

public interface TraceableEntity {
	default net.minecraft.world.entity.Entity m_19749_() {
		return null;
	}
}
