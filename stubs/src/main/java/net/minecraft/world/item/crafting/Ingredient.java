// Stand-in for Minecraft: Ingredient, with only what the mod calls.
package net.minecraft.world.item.crafting;

public class Ingredient implements java.util.function.Predicate<net.minecraft.world.item.ItemStack> {
	/** EMPTY */
	public static final Ingredient f_43901_ = new Ingredient(java.util.List.of());

	private final java.util.List<net.minecraft.world.item.Item> items;

	protected Ingredient(java.util.List<net.minecraft.world.item.Item> items) {
		this.items = items;
	}

	/** of(): the empty ingredient */
	public static Ingredient m_151265_() {
		return f_43901_;
	}

	/** of(TagKey): the stand-in game has no tag contents. */
	public static Ingredient m_204132_(net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) {
		return new Ingredient(java.util.List.of());
	}

	@Override
	public boolean test(net.minecraft.world.item.ItemStack stack) {
		return stack != null && !stack.m_41619_() && items.contains(stack.m_41720_());
	}
}
