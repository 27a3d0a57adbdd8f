// Stand-in for Minecraft: NoRenderParticle, with only what the mod calls.
package net.minecraft.client.particle;

public class NoRenderParticle extends net.minecraft.client.particle.Particle {
	protected NoRenderParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
		super(level, x, y, z);
	}

	public final void m_5744_(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTick) {
	}

	public net.minecraft.client.particle.ParticleRenderType m_7556_() {
		return net.minecraft.client.particle.ParticleRenderType.f_107434_;
	}
}
