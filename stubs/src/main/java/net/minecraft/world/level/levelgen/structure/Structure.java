// Stand-in for Minecraft: Structure, with only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
	protected Structure() {
	}
}
