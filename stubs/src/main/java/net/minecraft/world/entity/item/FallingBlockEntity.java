// Stand-in for Minecraft: FallingBlockEntity, with only what the mod calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
	protected FallingBlockEntity() {
	}

	public FallingBlockEntity(net.minecraft.world.entity.EntityType<? extends FallingBlockEntity> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	/**
	 * Always null here; Minecraft's fall spawns the falling block and clears its position.
	 */
	public static net.minecraft.world.entity.item.FallingBlockEntity m_201971_(net.minecraft.server.level.ServerLevel serverLevel, net.minecraft.core.BlockPos blockPos, net.minecraft.world.level.block.state.BlockState blockState) {
		return null;
	}

	public int f_31942_;
	/** dropItem */
	public boolean f_31943_ = true;
	private net.minecraft.core.BlockPos standInStartPos = net.minecraft.core.BlockPos.f_121853_;
	private boolean standInCancelDrop;

	/** setStartPos */
	public void m_31959_(net.minecraft.core.BlockPos pos) {
		this.standInStartPos = pos;
	}

	/** disableDrop */
	public void m_272001_() {
		this.standInCancelDrop = true;
	}
}
