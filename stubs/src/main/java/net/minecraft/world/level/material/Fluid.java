// Stand-in for Minecraft: Fluid, with only what the mod calls.
package net.minecraft.world.level.material;

public abstract class Fluid {
	protected Fluid() {
	}
}
