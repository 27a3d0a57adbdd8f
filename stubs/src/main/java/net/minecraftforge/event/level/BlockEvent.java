// Stand-in for Forge: BlockEvent, the base of the events about a block in a level (break, place, trample, fluid place).
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
	private final LevelAccessor level;
	private final BlockPos pos;
	private final BlockState state;

	public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
		this.pos = pos;
		this.level = level;
		this.state = state;
	}

	public LevelAccessor getLevel() {
		return level;
	}

	public BlockPos getPos() {
		return pos;
	}

	public BlockState getState() {
		return state;
	}

	/** Posted before a player breaks a block; cancel to keep the block. */
	@Cancelable
	public static class BreakEvent extends BlockEvent {
		private final Player player;
		private int exp;

		public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
			super(level, pos, state);
			this.player = player;
		}

		public Player getPlayer() {
			return player;
		}

	}

	/** Posted when an entity places a block; cancel to take the placing back. */
	@Cancelable
	public static class EntityPlaceEvent extends BlockEvent {
		private final Entity entity;
		private final BlockSnapshot blockSnapshot;
		private final BlockState placedBlock;
		private final BlockState placedAgainst;

		public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, Entity entity) {
			super(blockSnapshot.getLevel(), blockSnapshot.getPos(), !(entity instanceof Player) ? blockSnapshot.getReplacedBlock() : blockSnapshot.getCurrentBlock());
			this.entity = entity;
			this.blockSnapshot = blockSnapshot;
			this.placedBlock = !(entity instanceof Player) ? blockSnapshot.getReplacedBlock() : blockSnapshot.getCurrentBlock();
			this.placedAgainst = placedAgainst;
		}

		public Entity getEntity() {
			return entity;
		}

		public BlockState getPlacedBlock() {
			return placedBlock;
		}

	}

	/** Posted when an entity places a block that takes several positions (e.g. a bed or a door). */
	@Cancelable
	public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
		private final List<BlockSnapshot> blockSnapshots;

		public EntityMultiPlaceEvent(List<BlockSnapshot> blockSnapshots, BlockState placedAgainst, Entity entity) {
			super(blockSnapshots.get(0), placedAgainst, entity);
			this.blockSnapshots = List.copyOf(blockSnapshots);
		}

		public List<BlockSnapshot> getReplacedBlockSnapshots() {
			return blockSnapshots;
		}
	}

	/** Posted when an entity lands on farmland; cancel to keep the farmland. */
	@Cancelable
	public static class FarmlandTrampleEvent extends BlockEvent {
		private final Entity entity;
		private final float fallDistance;

		public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
			super(level, pos, state);
			this.entity = entity;
			this.fallDistance = fallDistance;
		}

		public Entity getEntity() {
			return entity;
		}

	}

	/** Posted when a fluid places a block (e.g. lava and water make stone); cancel to place nothing. */
	@Cancelable
	public static class FluidPlaceBlockEvent extends BlockEvent {
		private final BlockPos liquidPos;
		private BlockState newState;
		private final BlockState origState;

		public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState state) {
			super(level, pos, state);
			this.liquidPos = liquidPos;
			this.newState = state;
			this.origState = level.m_8055_(pos);
		}

	}
}
