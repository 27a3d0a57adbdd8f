// Stand-in for Minecraft: WorldDimensions, with only what the mod calls.
package net.minecraft.world.level.levelgen;

public class WorldDimensions {
	public WorldDimensions() {
	}
}
