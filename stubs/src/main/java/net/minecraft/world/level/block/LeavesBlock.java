// Stand-in for Minecraft: LeavesBlock, with only what the mod calls.
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
	protected LeavesBlock() {
	}
	public static net.minecraft.world.level.block.state.properties.Property f_54419_;
}
