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

	/** getDescriptionId */
	public String m_19481_() {
		net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(this);
		return key == null ? "effect.unregistered" : "effect." + key.m_135827_() + "." + key.m_135815_();
	}
}
