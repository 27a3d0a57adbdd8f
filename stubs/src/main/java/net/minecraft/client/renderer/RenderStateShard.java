// Stand-in for Minecraft: RenderStateShard, with only what the mod calls.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
	protected final String f_110133_;
	private final Runnable setupState;
	private final Runnable clearState;

	/**
	 * The setup and clear actions of this and most shards below are empty, so m_110185_ and
	 * m_110188_ change no render state, unlike Minecraft's, which set blending, culling and
	 * similar GL state.
	 */
	public static final net.minecraft.client.renderer.RenderStateShard.TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", () -> {
	}, () -> {
	});
	public static final net.minecraft.client.renderer.RenderStateShard.TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {
	}, () -> {
	});
	/**
	 * Made with no supplier here, so it names no shader; Minecraft's shader shards supply the
	 * matching game shader.
	 */
	public static final net.minecraft.client.renderer.RenderStateShard.ShaderStateShard f_173112_ = new ShaderStateShard();
	public static final net.minecraft.client.renderer.RenderStateShard.ShaderStateShard f_173113_ = new ShaderStateShard();
	public static final net.minecraft.client.renderer.RenderStateShard.ShaderStateShard f_173066_ = new ShaderStateShard();
	public static final net.minecraft.client.renderer.RenderStateShard.EmptyTextureStateShard f_110147_ = new EmptyTextureStateShard();
	public static final net.minecraft.client.renderer.RenderStateShard.LightmapStateShard f_110152_ = new LightmapStateShard(true);
	public static final net.minecraft.client.renderer.RenderStateShard.LightmapStateShard f_110153_ = new LightmapStateShard(false);
	public static final net.minecraft.client.renderer.RenderStateShard.OverlayStateShard f_110154_ = new OverlayStateShard(true);
	public static final net.minecraft.client.renderer.RenderStateShard.OverlayStateShard f_110155_ = new OverlayStateShard(false);
	public static final net.minecraft.client.renderer.RenderStateShard.CullStateShard f_110158_ = new CullStateShard(false);
	public static final net.minecraft.client.renderer.RenderStateShard.CullStateShard f_110110_ = new CullStateShard(true);
	public static final net.minecraft.client.renderer.RenderStateShard.DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
	public static final net.minecraft.client.renderer.RenderStateShard.DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
	public static final net.minecraft.client.renderer.RenderStateShard.WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);

	public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
		this.f_110133_ = name;
		this.setupState = setupState;
		this.clearState = clearState;
	}

	public void m_110185_() {
		setupState.run();
	}

	public void m_110188_() {
		clearState.run();
	}

	public String toString() {
		return f_110133_;
	}

	public static class BooleanStateShard extends net.minecraft.client.renderer.RenderStateShard {
		/**
		 * Drops enabled in this stub, so toString gives only the name; Minecraft keeps the flag
		 * and shows it.
		 */
		public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
			super(name, setupState, clearState);
		}
	}

	public static class TransparencyStateShard extends net.minecraft.client.renderer.RenderStateShard {
		public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
			super(name, setupState, clearState);
		}
	}

	public static class ShaderStateShard extends net.minecraft.client.renderer.RenderStateShard {
		private final java.util.Optional<java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance>> shader;

		public ShaderStateShard(java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance> shader) {
			super("shader", () -> {
			}, () -> {
			});
			this.shader = java.util.Optional.of(shader);
		}

		public ShaderStateShard() {
			super("shader", () -> {
			}, () -> {
			});
			this.shader = java.util.Optional.empty();
		}
	}

	public static class EmptyTextureStateShard extends net.minecraft.client.renderer.RenderStateShard {
		public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
			super("texture", setupState, clearState);
		}

		EmptyTextureStateShard() {
			this(() -> {
			}, () -> {
			});
		}

	}

	public static class TextureStateShard extends net.minecraft.client.renderer.RenderStateShard.EmptyTextureStateShard {
		private final java.util.Optional<net.minecraft.resources.ResourceLocation> texture;

		/**
		 * Keeps the texture but ignores blur and mipmap and binds nothing.
		 */
		public TextureStateShard(net.minecraft.resources.ResourceLocation texture, boolean blur, boolean mipmap) {
			super(() -> {
			}, () -> {
			});
			this.texture = java.util.Optional.of(texture);
		}

	}

	public static class LightmapStateShard extends net.minecraft.client.renderer.RenderStateShard.BooleanStateShard {
		public LightmapStateShard(boolean enabled) {
			super("lightmap", () -> {
			}, () -> {
			}, enabled);
		}
	}

	public static class OverlayStateShard extends net.minecraft.client.renderer.RenderStateShard.BooleanStateShard {
		public OverlayStateShard(boolean enabled) {
			super("overlay", () -> {
			}, () -> {
			}, enabled);
		}
	}

	public static class CullStateShard extends net.minecraft.client.renderer.RenderStateShard.BooleanStateShard {
		public CullStateShard(boolean enabled) {
			super("cull", () -> {
			}, () -> {
			}, enabled);
		}
	}

	public static class DepthTestStateShard extends net.minecraft.client.renderer.RenderStateShard {
		/**
		 * Ignores both arguments here; Minecraft sets this depth function on setup.
		 */
		public DepthTestStateShard(String name, int function) {
			super("depth_test", () -> {
			}, () -> {
			});
		}
	}

	public static class WriteMaskStateShard extends net.minecraft.client.renderer.RenderStateShard {
		public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
			super("write_mask_state", () -> {
			}, () -> {
			});
		}
	}

	public static class LayeringStateShard extends net.minecraft.client.renderer.RenderStateShard {
		public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
			super(name, setupState, clearState);
		}
	}

	public static class OutputStateShard extends net.minecraft.client.renderer.RenderStateShard {
		public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
			super(name, setupState, clearState);
		}
	}

	public static class TexturingStateShard extends net.minecraft.client.renderer.RenderStateShard {
		public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
			super(name, setupState, clearState);
		}
	}

	public static class LineStateShard extends net.minecraft.client.renderer.RenderStateShard {
		/**
		 * Ignores the width here; Minecraft applies it as the line width.
		 */
		public LineStateShard(java.util.OptionalDouble width) {
			super("line_width", () -> {
			}, () -> {
			});
		}
	}
}
