// Stand-in for Minecraft: DustParticleBase, with only what the mod calls.
package net.minecraft.client.particle;

public class DustParticleBase<T extends net.minecraft.core.particles.ParticleOptions> extends net.minecraft.client.particle.TextureSheetParticle {
	protected DustParticleBase(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, T options, net.minecraft.client.particle.SpriteSet sprites) {
		// Unlike Minecraft, options and sprites set no colour or sprite.
		super(level, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return net.minecraft.client.particle.ParticleRenderType.f_107430_;
	}
}
