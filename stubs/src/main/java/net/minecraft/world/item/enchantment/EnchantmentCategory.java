// Stand-in for Minecraft: EnchantmentCategory, with only what the mod calls.
package net.minecraft.world.item.enchantment;

public enum EnchantmentCategory {
	BREAKABLE,
	WEAPON,
	ARMOR,
	BOW,
	FISHING_ROD;

	/** Forge: a new category of the items that pass the test (the stand-in gives back BREAKABLE). */
	public static EnchantmentCategory create(String name, java.util.function.Predicate<net.minecraft.world.item.Item> delegate) {
		return BREAKABLE;
	}
}
