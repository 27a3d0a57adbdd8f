// Stand-in for Minecraft: DifficultyInstance, with only what the mod calls.
package net.minecraft.world;

public class DifficultyInstance {
	protected DifficultyInstance() {
	}
}
