// Stand-in for Minecraft: LevelChunk, with only what the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
	protected LevelChunk() {
	}
	public double getHeight(net.minecraft.world.level.levelgen.Heightmap.Types types, int iValue, int iValue2) {
		return 0.0D;
	}
}
