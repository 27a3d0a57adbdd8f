// Stand-in for Minecraft: EntityAnchorArgument, with only what the mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
	protected EntityAnchorArgument() {
	}

	public enum Anchor {
		EYES,
		;
	}
}
