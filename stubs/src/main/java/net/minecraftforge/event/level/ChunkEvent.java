// Stand-in for Forge: ChunkEvent, the events about a chunk of a level (Load). Forge's ChunkAccess parameter is left out: the stand-ins lack that type.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;

public abstract class ChunkEvent extends LevelEvent {
	public ChunkEvent(LevelAccessor level) {
		super(level);
	}

	public static class Load extends ChunkEvent {
		private final boolean newChunk;

		public Load(LevelAccessor level, boolean newChunk) {
			super(level);
			this.newChunk = newChunk;
		}

	}
}
