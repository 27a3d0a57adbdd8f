// Stand-in for Minecraft: ChunkSource, with only what the mod calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
	protected ChunkSource() {
	}

	/** getChunkNow: the loaded chunk, or null (the stand-in game keeps no chunks). */
	public LevelChunk m_7131_(int chunkX, int chunkZ) {
		return null;
	}

	public LevelChunk getChunkNow(int chunkX, int chunkZ) {
		return m_7131_(chunkX, chunkZ);
	}

	/** hasChunk: every chunk counts as loaded. */
	public boolean m_5563_(int chunkX, int chunkZ) {
		return true;
	}
}
