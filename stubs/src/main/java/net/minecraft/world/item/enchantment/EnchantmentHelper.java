// Stand-in for Minecraft: EnchantmentHelper, with only what the mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
	protected EnchantmentHelper() {
	}
	public static double m_44843_(net.minecraft.world.item.enchantment.Enchantment enchantment, net.minecraft.world.item.ItemStack itemStack) {
		return 0.0D;
	}
}
