// Stand-in for Minecraft: SpawnEggItem, with only what the mod calls.
package net.minecraft.world.item;

public class SpawnEggItem extends net.minecraft.world.item.Item {
	protected SpawnEggItem() {
	}
}
