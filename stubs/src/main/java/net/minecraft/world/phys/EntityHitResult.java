// Stand-in for Minecraft: EntityHitResult, with only what the mod calls.
package net.minecraft.world.phys;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {
	private final net.minecraft.world.entity.Entity entity;

	public EntityHitResult(net.minecraft.world.entity.Entity entity) {
		this(entity, entity.m_20182_());
	}

	public EntityHitResult(net.minecraft.world.entity.Entity entity, Vec3 location) {
		super(location);
		this.entity = entity;
	}

	/** getEntity */
	public net.minecraft.world.entity.Entity m_82443_() {
		return entity;
	}

	@Override
	public Type m_6662_() {
		return Type.ENTITY;
	}
}
