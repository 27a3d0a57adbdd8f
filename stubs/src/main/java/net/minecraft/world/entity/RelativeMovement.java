// Stand-in for Minecraft: RelativeMovement, with only what the mod calls.
package net.minecraft.world.entity;

public enum RelativeMovement {
	;
}
