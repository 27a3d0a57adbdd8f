// Stand-in for Minecraft: ItemTags, with only what the mod calls.
package net.minecraft.tags;

public class ItemTags {
	protected ItemTags() {
	}

	public static TagKey<net.minecraft.world.item.Item> create(net.minecraft.resources.ResourceLocation location) {
		return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256913_, location);
	}
}
