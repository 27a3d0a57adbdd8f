// Stand-in for Minecraft: Ingredient, with only what the mod calls.
package net.minecraft.world.item.crafting;

public class Ingredient {
	protected Ingredient() {
	}
	public static net.minecraft.world.item.crafting.Ingredient m_151265_() {
		return null;
	}

	public static net.minecraft.world.item.crafting.Ingredient f_43901_;
}
