// Stand-in for Minecraft: DustParticle, with only what the mod calls.
package net.minecraft.client.particle;

public class DustParticle extends net.minecraft.client.particle.DustParticleBase<net.minecraft.core.particles.DustParticleOptions> {
	protected DustParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, net.minecraft.core.particles.DustParticleOptions options, net.minecraft.client.particle.SpriteSet sprites) {
		super(level, x, y, z, xSpeed, ySpeed, zSpeed, options, sprites);
	}
}
