// Stand-in for Minecraft: RenderShape, with only what the mod calls.
package net.minecraft.world.level.block;

public enum RenderShape {
	INVISIBLE,
	ENTITYBLOCK_ANIMATED,
	MODEL;
}
