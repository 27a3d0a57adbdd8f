// Stand-in for Minecraft: DamageTypeTags, with only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
	protected DamageTypeTags() {
	}

	/**
	 * Each id path here is the field's own name, not Minecraft's tag name, so these keys match no
	 * data-pack tag file.
	 */
	public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268738_"));
	public static final TagKey<DamageType> f_268524_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268524_"));
	public static final TagKey<DamageType> f_268415_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268415_"));
	public static final TagKey<DamageType> f_268745_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268745_"));
	public static final TagKey<DamageType> f_268725_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268725_"));
	public static final TagKey<DamageType> f_268419_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268419_"));
}
