// Stand-in for Minecraft: ChunkPos, with only what the mod calls.
package net.minecraft.world.level;

public class ChunkPos {
	/** x */
	public final int f_45578_;
	/** z */
	public final int f_45579_;

	public ChunkPos(int x, int z) {
		this.f_45578_ = x;
		this.f_45579_ = z;
	}

	public ChunkPos(net.minecraft.core.BlockPos pos) {
		this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	/** asLong */
	public static long m_45589_(int x, int z) {
		return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
	}

	@Override
	public int hashCode() {
		return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223;
	}
}
