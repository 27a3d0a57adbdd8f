// Stand-in for Minecraft: DamageTypes, with only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Each key's path here is the field's own name, whereas Minecraft's keys use the damage types'
 * data names, so a tag file that lists types by those data names matches none of these keys in
 * DamageSource.m_269533_.
 */
public class DamageTypes {
	protected DamageTypes() {
	}

	public static final ResourceKey<DamageType> f_268464_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268464_"));
	public static final ResourceKey<DamageType> f_268566_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268566_"));
	public static final ResourceKey<DamageType> f_268511_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268511_"));
	public static final ResourceKey<DamageType> f_268671_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268671_"));
	public static final ResourceKey<DamageType> f_268433_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268433_"));
	public static final ResourceKey<DamageType> f_286979_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_286979_"));
	public static final ResourceKey<DamageType> f_268724_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268724_"));
	public static final ResourceKey<DamageType> f_286973_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_286973_"));
	public static final ResourceKey<DamageType> f_268515_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268515_"));
	public static final ResourceKey<DamageType> f_268530_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268530_"));
	public static final ResourceKey<DamageType> f_268679_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268679_"));
	public static final ResourceKey<DamageType> f_268565_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268565_"));
	public static final ResourceKey<DamageType> f_268448_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268448_"));
	public static final ResourceKey<DamageType> f_268631_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268631_"));
	public static final ResourceKey<DamageType> f_268722_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268722_"));
	public static final ResourceKey<DamageType> f_268441_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268441_"));
	public static final ResourceKey<DamageType> f_268444_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268444_"));
	public static final ResourceKey<DamageType> f_268493_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268493_"));
	public static final ResourceKey<DamageType> f_268534_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268534_"));
	public static final ResourceKey<DamageType> f_268739_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268739_"));
	public static final ResourceKey<DamageType> f_268714_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268714_"));
	public static final ResourceKey<DamageType> f_268482_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268482_"));
	public static final ResourceKey<DamageType> f_268450_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268450_"));
}
