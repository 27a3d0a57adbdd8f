// Stand-in for Minecraft: RenderType, with only what the mod calls.
package net.minecraft.client.renderer;

public abstract class RenderType extends net.minecraft.client.renderer.RenderStateShard {
	private final com.mojang.blaze3d.vertex.VertexFormat format;
	private final com.mojang.blaze3d.vertex.VertexFormat.Mode mode;
	private final int bufferSize;

	/**
	 * Drops affectsCrumbling and sortOnUpload in this stub; Minecraft keeps both for batching and
	 * sorting.
	 */
	public RenderType(String name, com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
		super(name, setupState, clearState);
		this.format = format;
		this.mode = mode;
		this.bufferSize = bufferSize;
	}

	public static final class CompositeState {
		CompositeState() {
		}

		public static net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110628_() {
			return new CompositeStateBuilder();
		}

		public static class CompositeStateBuilder {
			CompositeStateBuilder() {
			}

			/**
			 * Each builder setter ignores its shard and returns the builder unchanged, unlike
			 * Minecraft's, which records it for the composite state.
			 */
			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_173290_(net.minecraft.client.renderer.RenderStateShard.EmptyTextureStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_173292_(net.minecraft.client.renderer.RenderStateShard.ShaderStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110685_(net.minecraft.client.renderer.RenderStateShard.TransparencyStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110663_(net.minecraft.client.renderer.RenderStateShard.DepthTestStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110661_(net.minecraft.client.renderer.RenderStateShard.CullStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110671_(net.minecraft.client.renderer.RenderStateShard.LightmapStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110677_(net.minecraft.client.renderer.RenderStateShard.OverlayStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110687_(net.minecraft.client.renderer.RenderStateShard.WriteMaskStateShard shard) {
				return this;
			}

			/**
			 * Builds an empty state here, so no shard or outline setting reaches the render type.
			 */
			public net.minecraft.client.renderer.RenderType.CompositeState m_110691_(boolean outline) {
				return new CompositeState();
			}
		}
	}

	static final class CompositeRenderType extends net.minecraft.client.renderer.RenderType {
		CompositeRenderType(String name, com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload) {
			super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {
			}, () -> {
			});
		}
	}

	/**
	 * Ignores the composite state in this stub; only the name and vertex settings are kept.
	 */
	public static net.minecraft.client.renderer.RenderType m_173215_(String name, com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, net.minecraft.client.renderer.RenderType.CompositeState state) {
		return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload);
	}

	/**
	 * Every named factory below goes through here, so each gets the same format, QUADS mode and a
	 * buffer size of 256, whatever Minecraft uses for it.
	 */
	private static net.minecraft.client.renderer.RenderType of(String name) {
		return new CompositeRenderType(name, com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 256, false, false);
	}

	public com.mojang.blaze3d.vertex.VertexFormat.Mode m_173186_() {
		return mode;
	}

	public com.mojang.blaze3d.vertex.VertexFormat m_110508_() {
		return format;
	}

	/**
	 * Draws nothing here; Minecraft uploads and draws the finished buffer.
	 */
	public void m_276775_(com.mojang.blaze3d.vertex.BufferBuilder buffer, com.mojang.blaze3d.vertex.VertexSorting sorting) {
	}

	/**
	 * Ignores the texture here and returns a fresh instance on each call, so two calls never give
	 * the same object; Minecraft caches these per texture.
	 */
	public static net.minecraft.client.renderer.RenderType m_110452_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityCutout");
	}

	public static net.minecraft.client.renderer.RenderType m_110458_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityCutoutNoCull");
	}

	public static net.minecraft.client.renderer.RenderType m_110470_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityTranslucentCull");
	}

	public static net.minecraft.client.renderer.RenderType m_110473_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityTranslucent");
	}

	public static net.minecraft.client.renderer.RenderType m_234338_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityTranslucentEmissive");
	}

	public static net.minecraft.client.renderer.RenderType m_110488_(net.minecraft.resources.ResourceLocation texture) {
		return of("eyes");
	}

	public static net.minecraft.client.renderer.RenderType m_110497_(net.minecraft.resources.ResourceLocation texture) {
		return of("text");
	}

	public static net.minecraft.client.renderer.RenderType m_110460_(net.minecraft.resources.ResourceLocation texture, boolean flag) {
		return of("beaconBeam");
	}

	public static net.minecraft.client.renderer.RenderType m_110436_(net.minecraft.resources.ResourceLocation texture, float u, float v) {
		return of("energy_swirl");
	}

	public static net.minecraft.client.renderer.RenderType m_110451_() {
		return of("solid");
	}

	public static net.minecraft.client.renderer.RenderType m_110466_() {
		return of("translucent");
	}

	public static net.minecraft.client.renderer.RenderType m_110502_() {
		return of("lightning");
	}

	public static net.minecraft.client.renderer.RenderType m_110503_() {
		return of("tripwire");
	}

	public static net.minecraft.client.renderer.RenderType m_269166_() {
		return of("debugFilledBox");
	}

	public static net.minecraft.client.renderer.RenderType m_269075_() {
		return of("debugSectionQuads");
	}

	public static net.minecraft.client.renderer.RenderType m_285907_() {
		return of("gui");
	}

	public static net.minecraft.client.renderer.RenderType gui() {
		return m_285907_();
	}
}
