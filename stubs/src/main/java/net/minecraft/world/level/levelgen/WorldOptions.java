// Stand-in for Minecraft: WorldOptions, with only what the mod calls.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
	protected WorldOptions() {
	}
	public WorldOptions(long lValue, boolean bValue, boolean bValue2) {
	}
}
