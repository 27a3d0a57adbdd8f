// Stand-in for Minecraft: TieredItem, with only what the mod calls.
package net.minecraft.world.item;

public class TieredItem extends net.minecraft.world.item.Item {
	protected TieredItem() {
	}
}
