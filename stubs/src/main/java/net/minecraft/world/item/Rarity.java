// Stand-in for Minecraft: Rarity, with only what the mod calls.
package net.minecraft.world.item;

public enum Rarity {
	EPIC,
	COMMON,
	RARE,
	;
}
