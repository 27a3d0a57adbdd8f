// Stand-in for Minecraft: FireworkParticles, with only what the mod calls.
package net.minecraft.client.particle;

public class FireworkParticles {
	protected FireworkParticles() {
	}

	public static class OverlayParticle extends net.minecraft.client.particle.TextureSheetParticle {
		OverlayParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
			// Lifetime stays random; Minecraft fixes it at 4.
			super(level, x, y, z);
		}

		public net.minecraft.client.particle.ParticleRenderType m_7556_() {
			return net.minecraft.client.particle.ParticleRenderType.f_107431_;
		}
	}
}
