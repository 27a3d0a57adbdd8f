// Stand-in for Minecraft: LeavesBlock, with only what the mod calls.
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
	/** PERSISTENT */
	public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_54419_ = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("persistent");

	protected LeavesBlock() {
	}
}
