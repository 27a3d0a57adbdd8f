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
	/** getEnchantments: the registered enchantments of the stack's Enchantments list and their levels, in list order. */
	public static java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> m_44831_(net.minecraft.world.item.ItemStack itemStack) {
		java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> map = new java.util.LinkedHashMap<>();
		if (itemStack == null || itemStack.m_41783_() == null)
			return map;
		net.minecraft.nbt.ListTag list = itemStack.m_41783_().m_128437_("Enchantments", 10);
		for (int i = 0; i < list.size(); i++) {
			net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(list.m_128728_(i).m_128461_("id"));
			Enchantment enchantment = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getValue(id);
			if (enchantment != null)
				map.put(enchantment, list.m_128728_(i).m_128451_("lvl"));
		}
		return map;
	}
	/** setEnchantments: the stack's Enchantments list becomes one entry for each of the map's enchantments. */
	public static void m_44865_(java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> enchantments, net.minecraft.world.item.ItemStack itemStack) {
		net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
		for (java.util.Map.Entry<net.minecraft.world.item.enchantment.Enchantment, Integer> e : enchantments.entrySet()) {
			net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
			entry.m_128359_("id", String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(e.getKey())));
			entry.m_128405_("lvl", e.getValue());
			list.add(entry);
		}
		if (list.isEmpty())
			itemStack.m_41784_().m_128473_("Enchantments");
		else
			itemStack.m_41784_().m_128365_("Enchantments", list);
	}
}
