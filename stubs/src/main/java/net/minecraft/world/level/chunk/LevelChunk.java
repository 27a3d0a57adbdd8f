// Stand-in for Minecraft: LevelChunk, with only what the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
	protected LevelChunk() {
	}

	/** getHeight: the stand-in chunks hold no blocks. */
	public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types types, int x, int z) {
		return 0;
	}
}
