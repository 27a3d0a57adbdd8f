/*
 * Defines a very rare enchantment for the main hand whose category accepts only items in the
 * weapon tag. Its two cost values grow by 10 per level, and both boolean overrides return false.
 */
package com.fensafen.jujutsucraftaddon.enchantment;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public class CEStealingEnchantment extends Enchantment {

    /**
     * Each test wraps the item in a new stack and checks it against an ingredient built from the
     * tag enchantable/weapon.
     */
    private static final EnchantmentCategory ENCHANTMENT_CATEGORY = EnchantmentCategory.create("jujutsucraftaddon_ce_stealing", item ->
            Ingredient.m_204132_(Objects.requireNonNull(ItemTags.create(new ResourceLocation("enchantable/weapon")))).test(new ItemStack(Objects.requireNonNull(item)))
    );

    public CEStealingEnchantment() {
        super(Rarity.VERY_RARE, ENCHANTMENT_CATEGORY, new EquipmentSlot[] {EquipmentSlot.MAINHAND});
    }

    @Override
    public int m_6183_(int pLevel) {
        return 1 + (pLevel * 10);
    }

    @Override
    public int m_6175_(int pLevel) {
        // This value stays 5 above m_6183_ at every level. For example, level 2 gives 21 and 26.
        return 6 + (pLevel * 10);
    }

    @Override
    public int m_6586_() {
        return 1000;
    }

    @Override
    public boolean m_6592_() {
        return false;
    }

    @Override
    public boolean m_6594_() {
        return false;
    }
}
