// Stand-in for Minecraft: VoxelShape, with only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
	// The shape as boxes in block space (0 to 1).
	private final List<AABB> boxes;

	protected VoxelShape(List<AABB> boxes) {
		this.boxes = boxes;
	}

	/** toAabbs */
	public List<AABB> m_83299_() {
		return new ArrayList<>(boxes);
	}

	/** isEmpty */
	public boolean m_83281_() {
		return boxes.isEmpty();
	}

	/** max: the highest coordinate along an axis, negative infinity when empty */
	public double m_83297_(net.minecraft.core.Direction.Axis axis) {
		if (boxes.isEmpty())
			return Double.NEGATIVE_INFINITY;
		AABB b = m_83215_();
		return switch (axis) {
			case X -> b.f_82291_;
			case Y -> b.f_82292_;
			case Z -> b.f_82293_;
		};
	}

	/** move */
	public VoxelShape m_83216_(double x, double y, double z) {
		List<AABB> moved = new ArrayList<>();
		for (AABB b : boxes)
			moved.add(b.m_82386_(x, y, z));
		return new VoxelShape(moved);
	}

	/** bounds */
	public AABB m_83215_() {
		if (boxes.isEmpty())
			throw new UnsupportedOperationException("No bounds for empty shape.");
		AABB all = boxes.get(0);
		for (AABB b : boxes)
			all = all.m_82367_(b);
		return all;
	}

	/** clip: where the segment from one point to the other hits the shape placed at the block. */
	public net.minecraft.world.phys.BlockHitResult m_83220_(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
		net.minecraft.world.phys.Vec3 best = null;
		for (AABB b : boxes) {
			java.util.Optional<net.minecraft.world.phys.Vec3> hit = b.m_82338_(pos).m_82371_(from, to);
			if (hit.isPresent() && (best == null || from.m_82557_(hit.get()) < from.m_82557_(best)))
				best = hit.get();
		}
		if (best == null)
			return null;
		net.minecraft.world.phys.Vec3 d = from.m_82546_(best);
		return new net.minecraft.world.phys.BlockHitResult(best, net.minecraft.core.Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_), pos, false);
	}
}
