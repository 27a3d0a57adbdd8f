// Stand-in for Forge: LivingDestroyBlockEvent, posted when a living entity (e.g. a wither or dragon) is about to break a block (cancel to keep it).
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDestroyBlockEvent extends LivingEvent {
	private final BlockPos pos;
	private final BlockState state;

	public LivingDestroyBlockEvent(LivingEntity entity, BlockPos pos, BlockState state) {
		super(entity);
		this.pos = pos;
		this.state = state;
	}

	public BlockState getState() {
		return state;
	}

	public BlockPos getPos() {
		return pos;
	}
}
