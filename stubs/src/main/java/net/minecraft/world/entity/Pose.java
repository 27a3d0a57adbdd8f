// Stand-in for Minecraft: Pose, with only what the mod calls.
package net.minecraft.world.entity;

public enum Pose {
	;
}
