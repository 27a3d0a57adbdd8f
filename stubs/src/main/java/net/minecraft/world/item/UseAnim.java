// Stand-in for Minecraft: UseAnim, with only what the mod calls.
package net.minecraft.world.item;

public enum UseAnim {
	NONE,
	EAT,
	BOW,
	SPEAR,
	;
}
