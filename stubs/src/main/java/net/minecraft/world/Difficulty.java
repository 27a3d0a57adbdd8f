// Stand-in for Minecraft: Difficulty, with only what the mod calls.
package net.minecraft.world;

public enum Difficulty {
	NORMAL,
	PEACEFUL,
	;
}
