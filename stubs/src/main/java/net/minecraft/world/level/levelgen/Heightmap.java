// Stand-in for Minecraft: Heightmap, with only what the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
	protected Heightmap() {
	}

	public enum Types {
		MOTION_BLOCKING_NO_LEAVES,
		WORLD_SURFACE,
		MOTION_BLOCKING,
		;
	}
}
