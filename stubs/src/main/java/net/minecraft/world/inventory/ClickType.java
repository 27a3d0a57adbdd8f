// Stand-in for Minecraft: ClickType, with only what the mod calls.
package net.minecraft.world.inventory;

public enum ClickType {
	PICKUP,
	QUICK_MOVE,
	SWAP,
	CLONE,
	THROW,
	QUICK_CRAFT,
	PICKUP_ALL;
}
