// Stand-in for Minecraft: MoverType, with only what the mod calls.
package net.minecraft.world.entity;

public enum MoverType {
	SELF,
	;
}
