// Stand-in for Minecraft: ParticleProvider, with only what the mod calls.
package net.minecraft.client.particle;

@FunctionalInterface
public interface ParticleProvider<T extends net.minecraft.core.particles.ParticleOptions> {
	net.minecraft.client.particle.Particle m_6966_(T type, net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);

	@FunctionalInterface
	interface Sprite<T extends net.minecraft.core.particles.ParticleOptions> {
		net.minecraft.client.particle.TextureSheetParticle m_272232_(T type, net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);
	}
}
