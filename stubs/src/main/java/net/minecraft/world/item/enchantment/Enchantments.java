// Stand-in for Minecraft: Enchantments, with only what the mod calls.
package net.minecraft.world.item.enchantment;

/**
 * Five enchantments as bare Enchantment subclasses under their minecraft names; unlike the game,
 * infinity and lure use the breakable category, not bow and fishing rod.
 */
public class Enchantments {
	protected Enchantments() {
	}

	/** The stand-in of one vanilla enchantment, registered under its vanilla name. */
	private static Enchantment vanilla(String name, Enchantment.Rarity rarity, EnchantmentCategory category, net.minecraft.world.entity.EquipmentSlot... slots) {
		Enchantment enchantment = new Enchantment(rarity, category, slots) {
		};
		net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.register(new net.minecraft.resources.ResourceLocation("minecraft", name), enchantment);
		return enchantment;
	}

	/** INFINITY_ARROWS */
	public static final Enchantment f_44952_ = vanilla("infinity", Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** SHARPNESS */
	public static final Enchantment f_44977_ = vanilla("sharpness", Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** FIRE_ASPECT */
	public static final Enchantment f_44981_ = vanilla("fire_aspect", Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** MOB_LOOTING */
	public static final Enchantment f_44982_ = vanilla("looting", Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	/** FISHING_SPEED (lure) */
	public static final Enchantment f_44954_ = vanilla("lure", Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
}
