// Stand-in for Minecraft: BlockTags, with only what the mod calls.
package net.minecraft.tags;

public class BlockTags {
	protected BlockTags() {
	}

	public static TagKey<net.minecraft.world.level.block.Block> create(net.minecraft.resources.ResourceLocation location) {
		return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, location);
	}
}
