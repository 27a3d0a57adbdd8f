// Stand-in for Minecraft: PistonStructureResolver, with only what the mod calls (through Forge's PistonEvent).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
	private final Level level;
	private final BlockPos pistonPos;
	private final boolean extending;
	private final Direction pushDirection;
	private final List<BlockPos> toPush = new ArrayList<>();
	private final List<BlockPos> toDestroy = new ArrayList<>();

	public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
		this.level = level;
		this.pistonPos = pistonPos;
		this.extending = extending;
		this.pushDirection = extending ? pistonDirection : opposite(pistonDirection);
	}

	private static Direction opposite(Direction d) {
		switch (d) {
			case UP: return Direction.DOWN;
			case DOWN: return Direction.UP;
			case NORTH: return Direction.SOUTH;
			case SOUTH: return Direction.NORTH;
			case WEST: return Direction.EAST;
			default: return Direction.WEST;
		}
	}

	/** resolve: gathers the blocks to move; the stand-in world holds no blocks, so there are none and the move can go on. */
	public boolean m_60422_() {
		toPush.clear();
		toDestroy.clear();
		return true;
	}

	/** getToPush */
	public List<BlockPos> m_60436_() {
		return toPush;
	}

	/** getToDestroy */
	public List<BlockPos> m_60437_() {
		return toDestroy;
	}

	/** getPushDirection */
	public Direction m_155942_() {
		return pushDirection;
	}
}
