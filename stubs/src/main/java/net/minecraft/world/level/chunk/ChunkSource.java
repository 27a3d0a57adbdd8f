// Stand-in for Minecraft: ChunkSource, with only what the mod calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
	// Stand-in state: the level whose chunks these are (null: a source that holds none).
	private final net.minecraft.world.level.Level standInLevel;

	protected ChunkSource() {
		this(null);
	}

	/** Stand-in: the chunk source of a level, in which every chunk is loaded. */
	protected ChunkSource(net.minecraft.world.level.Level level) {
		this.standInLevel = level;
	}

	/** getChunkNow: the level's chunk at those chunk coordinates (every one is loaded); null without a level. */
	public LevelChunk m_7131_(int chunkX, int chunkZ) {
		return standInLevel == null ? null : new LevelChunk(standInLevel, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ));
	}

	public LevelChunk getChunkNow(int chunkX, int chunkZ) {
		return m_7131_(chunkX, chunkZ);
	}

	/** hasChunk: every chunk counts as loaded. */
	public boolean m_5563_(int chunkX, int chunkZ) {
		return true;
	}
}
