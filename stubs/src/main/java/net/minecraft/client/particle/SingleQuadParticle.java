// Stand-in for Minecraft: SingleQuadParticle, with only what the mod calls.
package net.minecraft.client.particle;

public abstract class SingleQuadParticle extends net.minecraft.client.particle.Particle {
	protected float f_107663_ = 0.1F * (this.f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;

	protected SingleQuadParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
		super(level, x, y, z);
	}

	protected SingleQuadParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		super(level, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	/**
	 * Draws nothing, unlike Minecraft, which writes a camera-facing quad to the buffer.
	 */
	public void m_5744_(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTick) {
	}

	public float m_5902_(float partialTick) {
		return this.f_107663_;
	}

	public net.minecraft.client.particle.Particle m_6569_(float scale) {
		this.f_107663_ *= scale;
		return super.m_6569_(scale);
	}
}
