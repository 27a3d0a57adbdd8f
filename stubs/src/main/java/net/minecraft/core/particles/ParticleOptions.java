// Stand-in for Minecraft: ParticleOptions, with only what the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
