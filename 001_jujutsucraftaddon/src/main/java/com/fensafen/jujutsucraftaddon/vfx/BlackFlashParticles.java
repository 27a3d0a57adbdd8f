/*
 * Declares six client particle types in one deferred register under the mod id
 * "jujutsucraftaddon", each a plain SimpleParticleType. The register must be attached through
 * register before BlackFlashParticleFactory reads these entries with get() when it registers
 * providers.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registration for Black Flash particle types. */
public final class BlackFlashParticles {
    /**
     * Entries are only queued here; they are created when the registry event fires on the bus
     * passed to register.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
        DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "jujutsucraftaddon");

    public static final RegistryObject<SimpleParticleType> BLACK_INK =
        PARTICLES.register("black_ink", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> WHITE_STAR =
        PARTICLES.register("white_star", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ENERGY_DROPLET =
        PARTICLES.register("energy_droplet", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CRIMSON_INK =
        PARTICLES.register("crimson_ink", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BLACK_SHARD =
        PARTICLES.register("black_shard", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CRIMSON_TUFT =
        PARTICLES.register("crimson_tuft", () -> new SimpleParticleType(false));

    private BlackFlashParticles() {}

    /**
     * Call once with the mod event bus during mod setup; until then, the six RegistryObject fields
     * hold no values.
     */
    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);
    }
}
