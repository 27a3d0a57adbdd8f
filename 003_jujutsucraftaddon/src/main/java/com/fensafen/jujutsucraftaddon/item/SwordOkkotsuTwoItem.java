/*
 * Builds a sword on an inline Tier. Each time m_6883_ is called with selected set to true, it
 * passes the world, entity and stack to SwordOkkotsuTwoToolInHandTickProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.SwordOkkotsuTwoToolInHandTickProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

/**
 * Yuta's copy sword. While held, the tool-in-hand procedure turns a stored "skill" into a copied
 * technique (Passive Copy Mode only).
 */
public class SwordOkkotsuTwoItem extends SwordItem {
	public SwordOkkotsuTwoItem() {
		// The 3 and -2.4f that follow the tier are the SwordItem damage and attack-speed
		// modifiers.
		super(new Tier() {
			public int m_6609_() {
				return 1561;
			}

			public float m_6624_() {
				return 4f;
			}

			public float m_6631_() {
				return 5f;
			}

			public int m_6604_() {
				return 3;
			}

			public int m_6601_() {
				return 10;
			}

			public Ingredient m_6282_() {
				return Ingredient.m_151265_();
			}
		}, 3, -2.4f, new Item.Properties());
	}

	@Override
	public void m_6883_(ItemStack itemstack, Level world, Entity entity, int slot, boolean selected) {
		// The inherited behaviour runs first; the procedure then runs only for the selected slot.
		super.m_6883_(itemstack, world, entity, slot, selected);
		if (selected)
			SwordOkkotsuTwoToolInHandTickProcedure.execute(world, entity, itemstack);
	}
}
