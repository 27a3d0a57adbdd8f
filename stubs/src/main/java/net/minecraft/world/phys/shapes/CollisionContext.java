// Stand-in for Minecraft: CollisionContext, with only what the mod calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
	/** of */
	static CollisionContext m_82750_(net.minecraft.world.entity.Entity entity) {
		return new EntityCollisionContext(entity);
	}

	/** empty */
	static CollisionContext m_82749_() {
		return new EntityCollisionContext(null);
	}

	/** isDescending */
	default boolean m_6226_() {
		return false;
	}

	/** isAbove */
	default boolean m_6513_(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean canAscend) {
		return false;
	}
}
