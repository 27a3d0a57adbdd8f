// Stand-in for Minecraft: Shapes, with only what the mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
	private static final VoxelShape BLOCK = new VoxelShape(java.util.List.of(new net.minecraft.world.phys.AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));
	private static final VoxelShape EMPTY = new VoxelShape(java.util.List.of());

	protected Shapes() {
	}

	/** block */
	public static VoxelShape m_83144_() {
		return BLOCK;
	}

	/** empty */
	public static VoxelShape m_83040_() {
		return EMPTY;
	}

}
