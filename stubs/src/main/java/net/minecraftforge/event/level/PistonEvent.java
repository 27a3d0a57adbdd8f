// Stand-in for Forge: PistonEvent, posted when a piston moves (Pre: before, cancel to stop it; Post: after).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
	private final Direction direction;
	private final PistonMoveType moveType;

	public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
		super(level, pos, level.m_8055_(pos));
		this.direction = direction;
		this.moveType = moveType;
	}

	/** The direction the piston faces. */
	public Direction getDirection() {
		return direction;
	}

	public PistonMoveType getPistonMoveType() {
		return moveType;
	}

	/** A helper that works out which blocks the move pushes and destroys; null when the level is not a Level. */
	public PistonStructureResolver getStructureHelper() {
		if (getLevel() instanceof Level level)
			return new PistonStructureResolver(level, getPos(), getDirection(), getPistonMoveType().isExtend);
		return null;
	}

	@Cancelable
	public static class Pre extends PistonEvent {
		public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
			super(level, pos, direction, moveType);
		}
	}

	public static class Post extends PistonEvent {
		public Post(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
			super(level, pos, direction, moveType);
		}
	}

	public enum PistonMoveType {
		EXTEND(true), RETRACT(false);

		public final boolean isExtend;

		PistonMoveType(boolean isExtend) {
			this.isExtend = isExtend;
		}
	}
}
