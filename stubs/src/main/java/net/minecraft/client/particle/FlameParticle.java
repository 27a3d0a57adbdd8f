// Stand-in for Minecraft: FlameParticle, with only what the mod calls.
package net.minecraft.client.particle;

public class FlameParticle extends net.minecraft.client.particle.TextureSheetParticle {
	protected FlameParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		super(level, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return net.minecraft.client.particle.ParticleRenderType.f_107430_;
	}
}
