// Stand-in for Minecraft: LiquidBlock, with only what the mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
	protected LiquidBlock() {
	}
	/** getCollisionShape (readable name; hands on to m_5939_) */
	public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter world, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
		return m_5939_(state, world, pos, context);
	}
}
