// Stand-in for Minecraft: Enchantment, with only what the mod calls.
package net.minecraft.world.item.enchantment;

/**
 * The constructor drops its arguments; costs and max level give 0, unlike Minecraft.
 */
public abstract class Enchantment {
	protected Enchantment() {
	}

	public enum Rarity {
		COMMON,
		UNCOMMON,
		RARE,
		VERY_RARE;
	}
	public boolean m_6592_() {
		return false;
	}

	public boolean m_6594_() {
		return false;
	}

	public int m_6183_(int pLevel) {
		return 0;
	}

	public int m_6175_(int pLevel) {
		return 0;
	}

	public int m_6586_() {
		return 0;
	}
	public Enchantment(net.minecraft.world.item.enchantment.Enchantment.Rarity rarity, net.minecraft.world.item.enchantment.EnchantmentCategory enchantmentCategory, net.minecraft.world.entity.EquipmentSlot[] equipmentSlots) {
	}
}
