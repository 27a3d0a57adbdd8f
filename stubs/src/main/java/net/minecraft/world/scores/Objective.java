// Stand-in for Minecraft: Objective, with only what the mod calls.
package net.minecraft.world.scores;

public class Objective {
	protected Objective() {
	}
}
