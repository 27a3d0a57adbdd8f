// Stand-in for Minecraft: ItemLike, with only what the mod calls.
package net.minecraft.world.level;

public interface ItemLike {
	/** asItem */
	default net.minecraft.world.item.Item m_5456_() {
		return this instanceof net.minecraft.world.item.Item item ? item : null;
	}
}
