// Stand-in for Minecraft: Tiers, with only what the mod calls.
package net.minecraft.world.item;

/**
 * Holds only NETHERITE, whose numbers match Minecraft's.
 */
public enum Tiers implements net.minecraft.world.item.Tier {
	NETHERITE(4, 2031, 9.0F, 4.0F, 15);

	private final int level;
	private final int uses;
	private final float speed;
	private final float damage;
	private final int enchantmentValue;

	Tiers(int level, int uses, float speed, float damage, int enchantmentValue) {
		this.level = level;
		this.uses = uses;
		this.speed = speed;
		this.damage = damage;
		this.enchantmentValue = enchantmentValue;
	}

	@Override
	public int m_6609_() {
		return uses;
	}

	@Override
	public float m_6624_() {
		return speed;
	}

	@Override
	public float m_6631_() {
		return damage;
	}

	@Override
	public int m_6604_() {
		return level;
	}

	@Override
	public int m_6601_() {
		return enchantmentValue;
	}

	@Override
	public net.minecraft.world.item.crafting.Ingredient m_6282_() {
		// Empty here; Minecraft repairs with netherite ingots.
		return net.minecraft.world.item.crafting.Ingredient.m_151265_();
	}
}
