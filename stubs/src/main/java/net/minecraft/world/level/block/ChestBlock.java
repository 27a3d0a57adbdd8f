// Stand-in for Minecraft: ChestBlock, with only what the mod calls.
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.Block {
	/** TYPE */
	public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.ChestType> f_51479_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("type", net.minecraft.world.level.block.state.properties.ChestType.class);

	protected ChestBlock() {
	}

	/** getConnectedDirection: the stand-in chests have no facing, so the pair lies to the north. */
	public static net.minecraft.core.Direction m_51584_(net.minecraft.world.level.block.state.BlockState state) {
		return net.minecraft.core.Direction.NORTH;
	}
}
