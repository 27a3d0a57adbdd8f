// Stand-in for Minecraft: Path, with only what the mod calls.
package net.minecraft.world.level.pathfinder;

public class Path {
	protected Path() {
	}
	public boolean canReach() {
		return false;
	}
}
