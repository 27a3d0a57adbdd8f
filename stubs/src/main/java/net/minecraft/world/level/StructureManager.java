// Stand-in for Minecraft: StructureManager, with only what the mod calls.
package net.minecraft.world.level;

public class StructureManager {
	public StructureManager() {
	}

	/** getAllStructuresAt: the stand-in game has no structures. */
	public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> m_220522_(net.minecraft.core.BlockPos pos) {
		return java.util.Map.of();
	}
}
