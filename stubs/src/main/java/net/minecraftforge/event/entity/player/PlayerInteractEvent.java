// Stand-in for Forge: PlayerInteractEvent, posted when a player right-clicks or left-clicks a block, an item or an entity.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

public abstract class PlayerInteractEvent extends PlayerEvent {
	private final InteractionHand hand;
	private final BlockPos pos;
	private final Direction face;
	private InteractionResult cancellationResult = InteractionResult.PASS;

	protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
		super(player);
		this.hand = hand;
		this.pos = pos;
		this.face = face;
	}

	/** Right-click on an entity at a point of it (posted before EntityInteract); cancel to stop both. */
	@Cancelable
	public static class EntityInteractSpecific extends PlayerInteractEvent {
		private final Vec3 localPos;
		private final Entity target;

		public EntityInteractSpecific(Player player, InteractionHand hand, Entity target, Vec3 localPos) {
			super(player, hand, target.m_20183_(), null);
			this.localPos = localPos;
			this.target = target;
		}

		public Entity getTarget() {
			return target;
		}
	}

	/** Right-click on an entity; cancel to stop the interaction. */
	@Cancelable
	public static class EntityInteract extends PlayerInteractEvent {
		private final Entity target;

		public EntityInteract(Player player, InteractionHand hand, Entity target) {
			super(player, hand, target.m_20183_(), null);
			this.target = target;
		}

		public Entity getTarget() {
			return target;
		}
	}

	/** Right-click on a block; canceling denies both the block's and the item's use. */
	@Cancelable
	public static class RightClickBlock extends PlayerInteractEvent {
		private Event.Result useBlock = Event.Result.DEFAULT;
		private Event.Result useItem = Event.Result.DEFAULT;
		private final BlockHitResult hitVec;

		public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
			super(player, hand, pos, hitVec.m_82434_());
			this.hitVec = hitVec;
		}

		public void setUseBlock(Event.Result triggerBlock) {
			this.useBlock = triggerBlock;
		}

		public void setUseItem(Event.Result triggerItem) {
			this.useItem = triggerItem;
		}

		@Override
		public void setCanceled(boolean canceled) {
			super.setCanceled(canceled);
			if (canceled) {
				useBlock = Event.Result.DENY;
				useItem = Event.Result.DENY;
			}
		}
	}

	/** Right-click with an item (not on a block or entity); cancel and set the cancellation result to stop the use. */
	@Cancelable
	public static class RightClickItem extends PlayerInteractEvent {
		public RightClickItem(Player player, InteractionHand hand) {
			super(player, hand, player.m_20183_(), null);
		}
	}

	/** Left-click on a block; canceling denies both the block's and the item's use. */
	@Cancelable
	public static class LeftClickBlock extends PlayerInteractEvent {
		private Event.Result useBlock = Event.Result.DEFAULT;
		private Event.Result useItem = Event.Result.DEFAULT;
		private final Action action;

		public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
			super(player, InteractionHand.MAIN_HAND, pos, face);
			this.action = action;
		}

		public Action getAction() {
			return action;
		}

		public void setUseBlock(Event.Result triggerBlock) {
			this.useBlock = triggerBlock;
		}

		public void setUseItem(Event.Result triggerItem) {
			this.useItem = triggerItem;
		}

		@Override
		public void setCanceled(boolean canceled) {
			super.setCanceled(canceled);
			if (canceled) {
				useBlock = Event.Result.DENY;
				useItem = Event.Result.DENY;
			}
		}

		public enum Action {
			START, STOP, ABORT, CLIENT_HOLD
		}
	}

	public InteractionHand getHand() {
		return hand;
	}

	/** The stack in the hand that interacts. */
	public ItemStack getItemStack() {
		return getEntity().m_21120_(hand);
	}

	/** The block clicked, or the position of the entity or player for entity and item events. */
	public BlockPos getPos() {
		return pos;
	}

	public Level getLevel() {
		return getEntity().m_9236_();
	}

	public InteractionResult getCancellationResult() {
		return cancellationResult;
	}

	public void setCancellationResult(InteractionResult result) {
		this.cancellationResult = result;
	}
}
