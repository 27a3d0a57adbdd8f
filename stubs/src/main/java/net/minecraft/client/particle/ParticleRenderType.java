// Stand-in for Minecraft: ParticleRenderType, with only what the mod calls.
package net.minecraft.client.particle;

public interface ParticleRenderType {
	net.minecraft.client.particle.ParticleRenderType f_107429_ = new Named("TERRAIN_SHEET");
	net.minecraft.client.particle.ParticleRenderType f_107430_ = new Named("PARTICLE_SHEET_OPAQUE");
	net.minecraft.client.particle.ParticleRenderType f_107431_ = new Named("PARTICLE_SHEET_TRANSLUCENT");
	net.minecraft.client.particle.ParticleRenderType f_107432_ = new Named("PARTICLE_SHEET_LIT");
	net.minecraft.client.particle.ParticleRenderType f_107433_ = new Named("CUSTOM");
	net.minecraft.client.particle.ParticleRenderType f_107434_ = new Named("NO_RENDER");

	void m_6505_(com.mojang.blaze3d.vertex.BufferBuilder builder, net.minecraft.client.renderer.texture.TextureManager textureManager);

	void m_6294_(com.mojang.blaze3d.vertex.Tesselator tesselator);

	final class Named implements net.minecraft.client.particle.ParticleRenderType {
		private final String name;

		Named(String name) {
			this.name = name;
		}

		/**
		 * Both methods do nothing here; Minecraft's types set up render state and draw the buffer.
		 */
		public void m_6505_(com.mojang.blaze3d.vertex.BufferBuilder builder, net.minecraft.client.renderer.texture.TextureManager textureManager) {
		}

		public void m_6294_(com.mojang.blaze3d.vertex.Tesselator tesselator) {
		}

		public String toString() {
			return name;
		}
	}
}
