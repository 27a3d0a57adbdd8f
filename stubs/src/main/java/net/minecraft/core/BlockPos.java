// Stand-in for Minecraft: BlockPos, with only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class BlockPos extends net.minecraft.core.Vec3i {
	/** ZERO */
	public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

	protected BlockPos() {
	}

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public BlockPos(Vec3i v) {
		this(v.m_123341_(), v.m_123342_(), v.m_123343_());
	}

	public static class MutableBlockPos extends net.minecraft.core.BlockPos {
		public MutableBlockPos() {
			this(0, 0, 0);
		}

		public MutableBlockPos(int x, int y, int z) {
			super(x, y, z);
		}

		public MutableBlockPos(double x, double y, double z) {
			this(net.minecraft.util.Mth.m_14107_(x), net.minecraft.util.Mth.m_14107_(y), net.minecraft.util.Mth.m_14107_(z));
		}

		/** set */
		public MutableBlockPos m_122178_(int x, int y, int z) {
			m_142451_(x);
			m_142448_(y);
			m_142443_(z);
			return this;
		}

		/** set */
		public MutableBlockPos m_122169_(double x, double y, double z) {
			return m_122178_(net.minecraft.util.Mth.m_14107_(x), net.minecraft.util.Mth.m_14107_(y), net.minecraft.util.Mth.m_14107_(z));
		}

		/** move */
		public MutableBlockPos m_122184_(int dx, int dy, int dz) {
			return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
		}

		@Override
		public BlockPos m_7949_() {
			return new BlockPos(this);
		}
	}

	/** offset */
	public BlockPos m_7918_(int dx, int dy, int dz) {
		// A MutableBlockPos inherits this method unchanged, so a zero offset on one returns that
		// same mutable object. In Minecraft, MutableBlockPos overrides offset to always return an
		// immutable copy.
		return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return m_7918_(dx, dy, dz);
	}

	/** containing */
	public static BlockPos m_274446_(net.minecraft.core.Position pos) {
		return m_274561_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_());
	}

	/** containing */
	public static BlockPos m_274561_(double x, double y, double z) {
		return new BlockPos(net.minecraft.util.Mth.m_14107_(x), net.minecraft.util.Mth.m_14107_(y), net.minecraft.util.Mth.m_14107_(z));
	}

	public static BlockPos containing(double x, double y, double z) {
		return m_274561_(x, y, z);
	}

	public static BlockPos containing(net.minecraft.core.Position pos) {
		return m_274446_(pos);
	}

	public int getX() {
		return m_123341_();
	}

	public int getY() {
		return m_123342_();
	}

	public int getZ() {
		return m_123343_();
	}

	/** immutable */
	public BlockPos m_7949_() {
		return this;
	}

	/** above */
	public BlockPos m_7494_() {
		return m_6630_(1);
	}

	/** above(n) */
	public BlockPos m_6630_(int n) {
		return m_7918_(0, n, 0);
	}

	/** below */
	public BlockPos m_7495_() {
		return m_6625_(1);
	}

	/** below(n) */
	public BlockPos m_6625_(int n) {
		return m_7918_(0, -n, 0);
	}

	public BlockPos below() {
		return m_7495_();
	}

	/** north */
	public BlockPos m_122012_() {
		return m_121945_(Direction.NORTH);
	}

	/** south */
	public BlockPos m_122019_() {
		return m_121945_(Direction.SOUTH);
	}

	/** east */
	public BlockPos m_122029_() {
		return m_121945_(Direction.EAST);
	}

	/** west */
	public BlockPos m_122024_() {
		return m_121945_(Direction.WEST);
	}

	/** relative */
	public BlockPos m_121945_(Direction direction) {
		return m_5484_(direction, 1);
	}

	/** relative(n) */
	public BlockPos m_5484_(Direction direction, int n) {
		return m_7918_(direction.m_122429_() * n, direction.m_122430_() * n, direction.m_122431_() * n);
	}

	public BlockPos relative(Direction direction, int n) {
		return m_5484_(direction, n);
	}

	/** asLong */
	public long m_121878_() {
		return m_121882_(m_123341_(), m_123342_(), m_123343_());
	}

	/** asLong(x, y, z): 26 bits of x, 26 of z, 12 of y. */
	public static long m_121882_(int x, int y, int z) {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
	}

	/** of(long) */
	public static BlockPos m_122022_(long packed) {
		int x = (int) (packed >> 38);
		int y = (int) (packed << 52 >> 52);
		int z = (int) (packed << 26 >> 38);
		return new BlockPos(x, y, z);
	}

	/** getCenter */
	public net.minecraft.world.phys.Vec3 m_252807_() {
		return net.minecraft.world.phys.Vec3.m_82512_(this);
	}

	/** betweenClosed: every position in the box from the one corner to the other. */
	public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
		// This stub fills a list with a new BlockPos for every position. Minecraft instead yields
		// one MutableBlockPos that is moved on each step, so callers there must copy it with
		// immutable before keeping it.
		List<BlockPos> list = new ArrayList<>();
		for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
			for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
				for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
					list.add(new BlockPos(x, y, z));
		return list;
	}

	/** betweenClosed */
	public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
		return m_121976_(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
	}

	/** betweenClosedStream(AABB) */
	public static Stream<BlockPos> m_121921_(net.minecraft.world.phys.AABB box) {
		List<BlockPos> list = new ArrayList<>();
		for (BlockPos p : m_121976_(net.minecraft.util.Mth.m_14107_(box.f_82288_), net.minecraft.util.Mth.m_14107_(box.f_82289_), net.minecraft.util.Mth.m_14107_(box.f_82290_), net.minecraft.util.Mth.m_14107_(box.f_82291_), net.minecraft.util.Mth.m_14107_(box.f_82292_), net.minecraft.util.Mth.m_14107_(box.f_82293_)))
			list.add(p);
		return list.stream();
	}
}
