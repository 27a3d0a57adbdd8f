// Stand-in for Minecraft: RenderType, with only what the mod calls.
package net.minecraft.client.renderer;

public abstract class RenderType extends net.minecraft.client.renderer.RenderStateShard {
	private final com.mojang.blaze3d.vertex.VertexFormat format;
	private final com.mojang.blaze3d.vertex.VertexFormat.Mode mode;
	private final int bufferSize;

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

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110669_(net.minecraft.client.renderer.RenderStateShard.LayeringStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110675_(net.minecraft.client.renderer.RenderStateShard.OutputStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110683_(net.minecraft.client.renderer.RenderStateShard.TexturingStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110687_(net.minecraft.client.renderer.RenderStateShard.WriteMaskStateShard shard) {
				return this;
			}

			public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110673_(net.minecraft.client.renderer.RenderStateShard.LineStateShard shard) {
				return this;
			}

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

	public static net.minecraft.client.renderer.RenderType m_173215_(String name, com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, net.minecraft.client.renderer.RenderType.CompositeState state) {
		return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload);
	}

	public static net.minecraft.client.renderer.RenderType m_173209_(String name, com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, net.minecraft.client.renderer.RenderType.CompositeState state) {
		return m_173215_(name, format, mode, bufferSize, false, false, state);
	}

	private static net.minecraft.client.renderer.RenderType of(String name) {
		return new CompositeRenderType(name, com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 256, false, false);
	}

	public com.mojang.blaze3d.vertex.VertexFormat.Mode m_173186_() {
		return mode;
	}

	public com.mojang.blaze3d.vertex.VertexFormat m_110508_() {
		return format;
	}

	public int m_110507_() {
		return bufferSize;
	}

	public void m_276775_(com.mojang.blaze3d.vertex.BufferBuilder buffer, com.mojang.blaze3d.vertex.VertexSorting sorting) {
	}

	public static net.minecraft.client.renderer.RenderType m_110431_(net.minecraft.resources.ResourceLocation texture) {
		return of("armorCutoutNoCull");
	}

	public static net.minecraft.client.renderer.RenderType m_110446_(net.minecraft.resources.ResourceLocation texture) {
		return of("entitySolid");
	}

	public static net.minecraft.client.renderer.RenderType m_110452_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityCutout");
	}

	public static net.minecraft.client.renderer.RenderType m_110458_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityCutoutNoCull");
	}

	public static net.minecraft.client.renderer.RenderType m_110464_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityCutoutNoCullZOffset");
	}

	public static net.minecraft.client.renderer.RenderType m_110467_(net.minecraft.resources.ResourceLocation texture) {
		return of("itemEntityTranslucentCull");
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

	public static net.minecraft.client.renderer.RenderType m_110476_(net.minecraft.resources.ResourceLocation texture) {
		return of("entitySmoothCutout");
	}

	public static net.minecraft.client.renderer.RenderType m_110479_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityDecal");
	}

	public static net.minecraft.client.renderer.RenderType m_110482_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityNoOutline");
	}

	public static net.minecraft.client.renderer.RenderType m_110485_(net.minecraft.resources.ResourceLocation texture) {
		return of("entityShadow");
	}

	public static net.minecraft.client.renderer.RenderType m_173235_(net.minecraft.resources.ResourceLocation texture) {
		return of("dragonExplosionAlpha");
	}

	public static net.minecraft.client.renderer.RenderType m_110488_(net.minecraft.resources.ResourceLocation texture) {
		return of("eyes");
	}

	public static net.minecraft.client.renderer.RenderType m_110491_(net.minecraft.resources.ResourceLocation texture) {
		return of("outline");
	}

	public static net.minecraft.client.renderer.RenderType m_110494_(net.minecraft.resources.ResourceLocation texture) {
		return of("crumbling");
	}

	public static net.minecraft.client.renderer.RenderType m_110497_(net.minecraft.resources.ResourceLocation texture) {
		return of("text");
	}

	public static net.minecraft.client.renderer.RenderType m_173237_(net.minecraft.resources.ResourceLocation texture) {
		return of("textIntensity");
	}

	public static net.minecraft.client.renderer.RenderType m_181444_(net.minecraft.resources.ResourceLocation texture) {
		return of("textPolygonOffset");
	}

	public static net.minecraft.client.renderer.RenderType m_181446_(net.minecraft.resources.ResourceLocation texture) {
		return of("textIntensityPolygonOffset");
	}

	public static net.minecraft.client.renderer.RenderType m_110500_(net.minecraft.resources.ResourceLocation texture) {
		return of("textSeeThrough");
	}

	public static net.minecraft.client.renderer.RenderType m_173240_(net.minecraft.resources.ResourceLocation texture) {
		return of("textIntensitySeeThrough");
	}

	public static net.minecraft.client.renderer.RenderType m_110443_(net.minecraft.resources.ResourceLocation texture, boolean flag) {
		return of("entityCutoutNoCull");
	}

	public static net.minecraft.client.renderer.RenderType m_110448_(net.minecraft.resources.ResourceLocation texture, boolean flag) {
		return of("entityCutoutNoCullZOffset");
	}

	public static net.minecraft.client.renderer.RenderType m_110454_(net.minecraft.resources.ResourceLocation texture, boolean flag) {
		return of("entityTranslucent");
	}

	public static net.minecraft.client.renderer.RenderType m_234335_(net.minecraft.resources.ResourceLocation texture, boolean flag) {
		return of("entityTranslucentEmissive");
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

	public static net.minecraft.client.renderer.RenderType m_110457_() {
		return of("cutoutMipped");
	}

	public static net.minecraft.client.renderer.RenderType m_110463_() {
		return of("cutout");
	}

	public static net.minecraft.client.renderer.RenderType m_110466_() {
		return of("translucent");
	}

	public static net.minecraft.client.renderer.RenderType m_110469_() {
		return of("translucentMovingBlock");
	}

	public static net.minecraft.client.renderer.RenderType m_110472_() {
		return of("translucentNoCrumbling");
	}

	public static net.minecraft.client.renderer.RenderType m_110475_() {
		return of("leash");
	}

	public static net.minecraft.client.renderer.RenderType m_110478_() {
		return of("waterMask");
	}

	public static net.minecraft.client.renderer.RenderType m_110481_() {
		return of("armorGlint");
	}

	public static net.minecraft.client.renderer.RenderType m_110484_() {
		return of("armorEntityGlint");
	}

	public static net.minecraft.client.renderer.RenderType m_110487_() {
		return of("glintTranslucent");
	}

	public static net.minecraft.client.renderer.RenderType m_110490_() {
		return of("glint");
	}

	public static net.minecraft.client.renderer.RenderType m_110493_() {
		return of("glintDirect");
	}

	public static net.minecraft.client.renderer.RenderType m_110496_() {
		return of("entityGlint");
	}

	public static net.minecraft.client.renderer.RenderType m_110499_() {
		return of("entityGlintDirect");
	}

	public static net.minecraft.client.renderer.RenderType m_269058_() {
		return of("textBackground");
	}

	public static net.minecraft.client.renderer.RenderType m_269508_() {
		return of("textBackgroundSeeThrough");
	}

	public static net.minecraft.client.renderer.RenderType m_110502_() {
		return of("lightning");
	}

	public static net.minecraft.client.renderer.RenderType m_110503_() {
		return of("tripwire");
	}

	public static net.minecraft.client.renderer.RenderType m_173239_() {
		return of("endPortal");
	}

	public static net.minecraft.client.renderer.RenderType m_173242_() {
		return of("endGateway");
	}

	public static net.minecraft.client.renderer.RenderType m_110504_() {
		return of("lines");
	}

	public static net.minecraft.client.renderer.RenderType m_269399_() {
		return of("lineStrip");
	}

	public static net.minecraft.client.renderer.RenderType m_269166_() {
		return of("debugFilledBox");
	}

	public static net.minecraft.client.renderer.RenderType m_269313_() {
		return of("debugQuads");
	}

	public static net.minecraft.client.renderer.RenderType m_269075_() {
		return of("debugSectionQuads");
	}

	public static net.minecraft.client.renderer.RenderType m_285907_() {
		return of("gui");
	}

	public static net.minecraft.client.renderer.RenderType m_286086_() {
		return of("guiOverlay");
	}

	public static net.minecraft.client.renderer.RenderType m_285783_() {
		return of("guiTextHighlight");
	}

	public static net.minecraft.client.renderer.RenderType m_285811_() {
		return of("guiGhostRecipeOverlay");
	}

	public static net.minecraft.client.renderer.RenderType gui() {
		return m_285907_();
	}
}
