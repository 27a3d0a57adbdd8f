// Stand-in for Minecraft: Tiers, with only what the mod calls.
package net.minecraft.world.item;

public enum Tiers implements net.minecraft.world.item.Tier {
	NETHERITE,
	;
}
