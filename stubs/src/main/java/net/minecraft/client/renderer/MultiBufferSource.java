// Stand-in for Minecraft: MultiBufferSource, with only what the mod calls.
package net.minecraft.client.renderer;

@FunctionalInterface
public interface MultiBufferSource {
	com.mojang.blaze3d.vertex.VertexConsumer m_6299_(net.minecraft.client.renderer.RenderType renderType);

	static net.minecraft.client.renderer.MultiBufferSource.BufferSource m_109898_(com.mojang.blaze3d.vertex.BufferBuilder builder) {
		return new net.minecraft.client.renderer.MultiBufferSource.BufferSource(builder, java.util.Map.of());
	}

	static net.minecraft.client.renderer.MultiBufferSource.BufferSource m_109900_(java.util.Map<net.minecraft.client.renderer.RenderType, com.mojang.blaze3d.vertex.BufferBuilder> builders, com.mojang.blaze3d.vertex.BufferBuilder builder) {
		return new net.minecraft.client.renderer.MultiBufferSource.BufferSource(builder, builders);
	}

	public static class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
		protected final com.mojang.blaze3d.vertex.BufferBuilder f_109904_;
		protected final java.util.Map<net.minecraft.client.renderer.RenderType, com.mojang.blaze3d.vertex.BufferBuilder> f_109905_;

		protected BufferSource(com.mojang.blaze3d.vertex.BufferBuilder builder, java.util.Map<net.minecraft.client.renderer.RenderType, com.mojang.blaze3d.vertex.BufferBuilder> fixedBuffers) {
			this.f_109904_ = builder;
			this.f_109905_ = fixedBuffers;
		}

		/**
		 * Only looks a buffer up here; Minecraft also ends the previous shared batch and begins
		 * one for this type.
		 */
		public com.mojang.blaze3d.vertex.VertexConsumer m_6299_(net.minecraft.client.renderer.RenderType renderType) {
			return f_109905_.getOrDefault(renderType, f_109904_);
		}

		/**
		 * Draws nothing here; Minecraft flushes every pending batch.
		 */
		public void m_109911_() {
		}

		public void m_109912_(net.minecraft.client.renderer.RenderType renderType) {
		}
	}
}
