// Stand-in for Minecraft: ServerChunkCache, with only what the mod calls.
package net.minecraft.server.level;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
	public ServerChunkCache() {
	}

	/** Stand-in: the chunk source of a server level. */
	public ServerChunkCache(ServerLevel level) {
		super(level);
	}

	/** getLoadedChunksCount */
	public int m_8482_() {
		return 0;
	}
}
