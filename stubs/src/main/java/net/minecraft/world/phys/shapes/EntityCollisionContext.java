// Stand-in for Minecraft: EntityCollisionContext, with only what the mod calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements net.minecraft.world.phys.shapes.CollisionContext {
	private final net.minecraft.world.entity.Entity entity;

	protected EntityCollisionContext(net.minecraft.world.entity.Entity entity) {
		this.entity = entity;
	}

	/** getEntity */
	public net.minecraft.world.entity.Entity m_193113_() {
		return entity;
	}

	@Override
	public boolean m_6226_() {
		return entity != null && entity.m_6144_();
	}
}
