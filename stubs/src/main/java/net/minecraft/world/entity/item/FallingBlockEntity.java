// Stand-in for Minecraft: FallingBlockEntity, with only what the mod calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
	protected FallingBlockEntity() {
	}

	public FallingBlockEntity(net.minecraft.world.entity.EntityType<? extends FallingBlockEntity> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public static net.minecraft.world.entity.item.FallingBlockEntity m_201971_(net.minecraft.server.level.ServerLevel serverLevel, net.minecraft.core.BlockPos blockPos, net.minecraft.world.level.block.state.BlockState blockState) {
		return null;
	}

	public int f_31942_;
}
