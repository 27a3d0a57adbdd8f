// Stand-in for Minecraft: HumanoidArm, with only what the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
	RIGHT,
	LEFT,
	;
}
