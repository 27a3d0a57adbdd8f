package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.enchantment.CEStealingEnchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Enchantment registry. The cursed energy enchantments are put on the held item only by the cursed
 * energy selector and its procedures, so the ones without a class of their own are, like CE
 * Stealing, never offered by enchanting tables or traders.
 */
public class JujutsucraftaddonModEnchantments {
	public static final DeferredRegister<Enchantment> REGISTRY = DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, JujutsucraftaddonMod.MODID);
	public static final RegistryObject<Enchantment> CE_HEALTH_REGENERATION = REGISTRY.register("ce_health_regeneration", () -> plain());
	public static final RegistryObject<Enchantment> CE_INFUSION = REGISTRY.register("ce_infusion", () -> plain());
	public static final RegistryObject<Enchantment> CE_STEALING = REGISTRY.register("ce_stealing", () -> new CEStealingEnchantment());
	public static final RegistryObject<Enchantment> CE_VISION = REGISTRY.register("ce_vision", () -> plain());

	private static Enchantment plain() {
		return new Enchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BREAKABLE, new EquipmentSlot[]{EquipmentSlot.MAINHAND}) {
			@Override
			public boolean m_6592_() {
				return false;
			}

			@Override
			public boolean m_6594_() {
				return false;
			}
		};
	}
}
