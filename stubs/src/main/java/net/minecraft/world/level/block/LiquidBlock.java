// Stand-in for Minecraft: LiquidBlock, with only what the mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
	protected LiquidBlock() {
	}
}
