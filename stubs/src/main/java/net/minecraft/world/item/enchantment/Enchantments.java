// Stand-in for Minecraft: Enchantments, with only what the mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
	protected Enchantments() {
	}

	/** The stand-in of one vanilla enchantment. */
	private static Enchantment vanilla(Enchantment.Rarity rarity, EnchantmentCategory category, net.minecraft.world.entity.EquipmentSlot... slots) {
		return new Enchantment(rarity, category, slots) {
		};
	}

	/** INFINITY_ARROWS */
	public static final Enchantment f_44952_ = vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** SHARPNESS */
	public static final Enchantment f_44977_ = vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** FIRE_ASPECT */
	public static final Enchantment f_44981_ = vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** MOB_LOOTING */
	public static final Enchantment f_44982_ = vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** FISHING_SPEED (lure) */
	public static final Enchantment f_44954_ = vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
}
