// Stand-in for Minecraft: MobEffect, with only what the mod calls.
package net.minecraft.world.effect;

public class MobEffect {
	private final MobEffectCategory category;
	private final int color;

	protected MobEffect(MobEffectCategory category, int color) {
		this.category = category;
		this.color = color;
	}

	public MobEffectCategory m_19483_() {
		return category;
	}

	public int m_19484_() {
		return color;
	}
	public void m_6386_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap, int amplifier) {
	}

	public boolean m_6584_(int duration, int amplifier) {
		return false;
	}

	public void m_6742_(net.minecraft.world.entity.LivingEntity blackHole, int amplifier) {
	}

	public void m_6385_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap, int amplifier) {
	}

	public java.util.List<net.minecraft.world.item.ItemStack> getCurativeItems() {
		return null;
	}

	public void m_19472_(net.minecraft.world.entity.ai.attributes.Attribute attribute, String string, double dValue, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
	}
}
