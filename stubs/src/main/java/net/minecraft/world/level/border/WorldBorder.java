// Stand-in for Minecraft: WorldBorder, with only what the mod calls.
package net.minecraft.world.level.border;

/**
 * Border fixed at the origin with default width; Minecraft's can be moved and resized.
 */
public class WorldBorder {
	private double centerX;
	private double centerZ;
	private double size = 5.9999968E7D;

	public WorldBorder() {
	}

	/** isWithinBounds */
	public boolean m_61937_(net.minecraft.core.BlockPos pos) {
		double half = size / 2.0D;
		return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
	}

	/** isWithinBounds(AABB) */
	public boolean m_61935_(net.minecraft.world.phys.AABB box) {
		double half = size / 2.0D;
		return box.f_82291_ > centerX - half && box.f_82288_ < centerX + half && box.f_82293_ > centerZ - half && box.f_82290_ < centerZ + half;
	}
}
