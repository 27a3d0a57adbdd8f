// Stand-in for Minecraft: Tier, with only what the mod calls.
package net.minecraft.world.item;

public interface Tier {
	/** getUses */
	int m_6609_();

	/** getSpeed */
	float m_6624_();

	/** getAttackDamageBonus */
	float m_6631_();

	/** getLevel */
	int m_6604_();

	/** getEnchantmentValue */
	int m_6601_();

	/** getRepairIngredient */
	net.minecraft.world.item.crafting.Ingredient m_6282_();
}
