// Stand-in for Minecraft: BlockItem, with only what the mod calls.
package net.minecraft.world.item;

public class BlockItem extends net.minecraft.world.item.Item {
	protected BlockItem() {
	}
	public BlockItem(net.minecraft.world.level.block.Block block, net.minecraft.world.item.Item.Properties properties) {
	}
}
