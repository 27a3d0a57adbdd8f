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

	// Stand-in state: the attribute modifiers the effect puts on while it is active (addAttributeModifier).
	private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> standInModifiers = new java.util.LinkedHashMap<>();

	/** removeAttributeModifiers: takes the effect's modifiers off the entity's attributes. */
	public void m_6386_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap, int amplifier) {
		for (java.util.Map.Entry<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> e : standInModifiers.entrySet()) {
			net.minecraft.world.entity.ai.attributes.AttributeInstance instance = attributeMap.m_22146_(e.getKey());
			if (instance != null)
				instance.m_22120_(e.getValue().m_22209_());
		}
	}

	public boolean m_6584_(int duration, int amplifier) {
		return false;
	}

	public void m_6742_(net.minecraft.world.entity.LivingEntity blackHole, int amplifier) {
	}

	/** addAttributeModifiers: puts the effect's modifiers on, each amount times (amplifier + 1), replacing an older one of the same id. */
	public void m_6385_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap, int amplifier) {
		for (java.util.Map.Entry<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> e : standInModifiers.entrySet()) {
			net.minecraft.world.entity.ai.attributes.AttributeInstance instance = attributeMap.m_22146_(e.getKey());
			if (instance == null)
				continue;
			net.minecraft.world.entity.ai.attributes.AttributeModifier modifier = e.getValue();
			instance.m_22120_(modifier.m_22209_());
			instance.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(modifier.m_22209_(), m_19481_() + " " + amplifier, modifier.m_22218_() * (amplifier + 1), modifier.m_22217_()));
		}
	}

	public java.util.List<net.minecraft.world.item.ItemStack> getCurativeItems() {
		return null;
	}

	/** addAttributeModifier: a modifier (by its UUID string) the effect puts on while active. */
	public MobEffect m_19472_(net.minecraft.world.entity.ai.attributes.Attribute attribute, String uuid, double amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
		standInModifiers.put(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(java.util.UUID.fromString(uuid), uuid, amount, operation));
		return this;
	}

	/** getDescriptionId */
	public String m_19481_() {
		net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(this);
		return key == null ? "effect.unregistered" : "effect." + key.m_135827_() + "." + key.m_135815_();
	}
}
