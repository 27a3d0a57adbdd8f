// Stand-in for the base mod: its particletypes registry, holding the entries the addon names, each a plain object.
package net.mcreator.jujutsucraft.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each particle type is a SimpleParticleType built with false, so it obeys the client's usual
 * particle limits and distance culling. Like the effects, they come into being only when this
 * DeferredRegister is attached to a mod event bus and fired.
 */
public class JujutsucraftModParticleTypes {
	public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "jujutsucraft");
	public static final RegistryObject<SimpleParticleType> PARTICLE_BLACK_FLASH_1 = REGISTRY.register("particle_black_flash_1", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_BLOOD_RED = REGISTRY.register("particle_blood_red", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_BLUE = REGISTRY.register("particle_blue", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_BROKEN_GLASS = REGISTRY.register("particle_broken_glass", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_BROKEN_GLASS_SMALL = REGISTRY.register("particle_broken_glass_small", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_BLUE = REGISTRY.register("particle_curse_power_blue", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_GREEN = REGISTRY.register("particle_curse_power_green", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_PURPLE = REGISTRY.register("particle_curse_power_purple", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_RED = REGISTRY.register("particle_curse_power_red", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_WHITE = REGISTRY.register("particle_curse_power_white", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_DISMANTLE_ITADORI = REGISTRY.register("particle_dismantle_itadori", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_FIRE_SPARK = REGISTRY.register("particle_fire_spark", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_FLAME = REGISTRY.register("particle_flame", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_GRAVITY = REGISTRY.register("particle_gravity", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_HOLLOW_WICKER_BASKET = REGISTRY.register("particle_hollow_wicker_basket", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_LIQUID_METAL = REGISTRY.register("particle_liquid_metal", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_NANAMI_1 = REGISTRY.register("particle_nanami_1", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_NANAMI_2 = REGISTRY.register("particle_nanami_2", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_SHOCK_HIT = REGISTRY.register("particle_shock_hit", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_THUNDER_PURPLE = REGISTRY.register("particle_thunder_purple", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PARTICLE_UNLIMITED_VOID = REGISTRY.register("particle_unlimited_void", () -> new SimpleParticleType(false));
}
