// Stand-in for Minecraft: SkullBlock, with only what the mod calls.
package net.minecraft.world.level.block;

public class SkullBlock extends net.minecraft.world.level.block.Block {
	protected SkullBlock() {
	}

	public interface Type {
	}

	public enum Types implements net.minecraft.world.level.block.SkullBlock.Type {
		SKELETON,
		;
	}
}
