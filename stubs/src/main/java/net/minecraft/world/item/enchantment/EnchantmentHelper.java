// Stand-in for Minecraft: EnchantmentHelper, with only what the mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
	protected EnchantmentHelper() {
	}
	/** getItemEnchantmentLevel: the level the stack's Enchantments list holds for the enchantment, 0 when none. */
	public static double m_44843_(net.minecraft.world.item.enchantment.Enchantment enchantment, net.minecraft.world.item.ItemStack itemStack) {
		if (itemStack == null || itemStack.m_41783_() == null)
			return 0.0D;
		String id = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(enchantment));
		net.minecraft.nbt.ListTag list = itemStack.m_41783_().m_128437_("Enchantments", 10);
		for (int i = 0; i < list.size(); i++)
			if (id.equals(list.m_128728_(i).m_128461_("id")))
				return list.m_128728_(i).m_128451_("lvl");
		return 0.0D;
	}
}
