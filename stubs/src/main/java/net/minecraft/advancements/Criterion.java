// Stand-in for Minecraft: Criterion, with only what the mod calls.
package net.minecraft.advancements;

public class Criterion {
	public Criterion() {
	}
}
