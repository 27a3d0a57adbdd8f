/*
 * Declares the addon's particle types in one Forge DeferredRegister. Each field reserves a name
 * under the MODID namespace and keeps a supplier that builds a SimpleParticleType. The types are
 * only created once REGISTRY has been attached to the mod event bus and the particle-type registry
 * event runs, and from then on each RegistryObject resolves to its type. No field depends on
 * another, so their order here changes nothing but the order in which entries are handed to the
 * registry.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Particle type registry. Every particle is a simple one without options, sent by its type alone.
 */
public class JujutsucraftaddonModParticleTypes {
	/**
	 * Keyed to ForgeRegistries.PARTICLE_TYPES and MODID, so every name below becomes MODID:name.
	 * Nothing in this list is registered until REGISTRY is registered on the mod event bus, and
	 * calling get() on any field before the registry event has run fails because the object is not
	 * yet present.
	 */
	public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, JujutsucraftaddonMod.MODID);
	/**
	 * The true argument is SimpleParticleType's overrideLimiter flag, which makes the client spawn
	 * the particle even where distance or the particle setting would normally drop it; every type
	 * in this class passes true. The lambda runs once, during registration, not when this field is
	 * initialised.
	 */
	public static final RegistryObject<SimpleParticleType> BLOOD_RED = REGISTRY.register("blood_red", () -> new SimpleParticleType(true));
	/**
	 * The string is the id the game stores and matches, not the field name: renaming the field is
	 * harmless, but changing the string changes the id and whatever resource is looked up under
	 * it.
	 */
	public static final RegistryObject<SimpleParticleType> BLUEE = REGISTRY.register("bluee", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> BLUE_PUNCH = REGISTRY.register("blue_punch", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CE_LIGHTNING = REGISTRY.register("ce_lightning", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CE_SMOKE = REGISTRY.register("ce_smoke", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CURSED_ENERGY = REGISTRY.register("cursed_energy", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CURSED_ENERGY_AURA = REGISTRY.register("cursed_energy_aura", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CURSED_POWER_HAKARI = REGISTRY.register("cursed_power_hakari", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CURSED_POWER_MAHITO = REGISTRY.register("cursed_power_mahito", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CURSED_POWER_SUKUNA = REGISTRY.register("cursed_power_sukuna", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> CURSE_POWER_BLUE_DARK = REGISTRY.register("curse_power_blue_dark", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> DASH_1 = REGISTRY.register("dash_1", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> FISTS = REGISTRY.register("fists", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> FLASH_BANG = REGISTRY.register("flash_bang", () -> new SimpleParticleType(true));
	/**
	 * HAITI and its numbered variants are separate types with separate ids. The number is only
	 * part of the name, and the fields are sorted as text, which is why HAITI_10 comes before
	 * HAITI_5.
	 */
	public static final RegistryObject<SimpleParticleType> HAITI = REGISTRY.register("haiti", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HAITI_10 = REGISTRY.register("haiti_10", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HAITI_5 = REGISTRY.register("haiti_5", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HAITI_6 = REGISTRY.register("haiti_6", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HAITI_7 = REGISTRY.register("haiti_7", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HAITI_8 = REGISTRY.register("haiti_8", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HAITI_9 = REGISTRY.register("haiti_9", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HORIZONTAL_KAI = REGISTRY.register("horizontal_kai", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HORIZONTAL_SLASH = REGISTRY.register("horizontal_slash", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HORIZONTAL_SLASH_1 = REGISTRY.register("horizontal_slash_1", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HORIZONTAL_SLASH_2 = REGISTRY.register("horizontal_slash_2", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> HORIZONTAL_SLASH_BLACK = REGISTRY.register("horizontal_slash_black", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> IMPACT = REGISTRY.register("impact", () -> new SimpleParticleType(true));
	/**
	 * The same text sort applies here, and only 4, 5, 6 and 10 exist as numbered KAI types in this
	 * register.
	 */
	public static final RegistryObject<SimpleParticleType> KAI = REGISTRY.register("kai", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> KAI_10 = REGISTRY.register("kai_10", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> KAI_4 = REGISTRY.register("kai_4", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> KAI_5 = REGISTRY.register("kai_5", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> KAI_6 = REGISTRY.register("kai_6", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> MAHITO_BULLET = REGISTRY.register("mahito_bullet", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> MAHITO_BULLET_IMPACT = REGISTRY.register("mahito_bullet_impact", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> RADIAL_DISMANTLE_ARC = REGISTRY.register("radial_dismantle_arc", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> RADIAL_DISMANTLE_ARC_DARK = REGISTRY.register("radial_dismantle_arc_dark", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> SHADOW_RIPPLE = REGISTRY.register("shadow_ripple", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> SLASH = REGISTRY.register("slash", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> SMOKE_WHITE = REGISTRY.register("smoke_white", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> SUKUNA_SLASH = REGISTRY.register("sukuna_slash", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> THUNDER_BLACK = REGISTRY.register("thunder_black", () -> new SimpleParticleType(true));
	/**
	 * THUNDER_BLUE and THUNDER_BLUEE are two distinct ids that differ by one letter, so a lookup
	 * by string must use the exact spelling.
	 */
	public static final RegistryObject<SimpleParticleType> THUNDER_BLUE = REGISTRY.register("thunder_blue", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> THUNDER_BLUEE = REGISTRY.register("thunder_bluee", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> THUNDER_WHITE = REGISTRY.register("thunder_white", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> VERTICAL_HAITI = REGISTRY.register("vertical_haiti", () -> new SimpleParticleType(true));
}
