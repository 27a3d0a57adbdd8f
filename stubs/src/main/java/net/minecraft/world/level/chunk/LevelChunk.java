// Stand-in for Minecraft: LevelChunk, with only what the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
	// Stand-in state: the level and the chunk's position in it.
	private final net.minecraft.world.level.Level standInLevel;
	private final net.minecraft.world.level.ChunkPos standInPos;

	public LevelChunk(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos pos) {
		this.standInLevel = level;
		this.standInPos = pos;
	}

	/** getHeight: the y of the column's highest block that is not air (the ground's top, or a placed block above it); x and z are taken within the chunk. */
	public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types types, int x, int z) {
		int y = standInLevel.m_151558_() - 1;
		while (y >= standInLevel.m_141937_() && standInLevel.m_8055_(new net.minecraft.core.BlockPos((standInPos.f_45578_ << 4) + (x & 15), y, (standInPos.f_45579_ << 4) + (z & 15))).m_60795_())
			y--;
		return y;
	}
}
