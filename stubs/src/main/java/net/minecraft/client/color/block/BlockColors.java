// Stand-in for Minecraft: BlockColors, with only what the mod calls.
package net.minecraft.client.color.block;

public class BlockColors {
	public BlockColors() {
	}

	public int m_92577_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, int tintIndex) {
		return -1;
	}
}
