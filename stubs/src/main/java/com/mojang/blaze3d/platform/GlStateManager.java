// Stand-in for Minecraft's renderer (Blaze3D): GlStateManager, with only what the mod calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
	protected GlStateManager() {
	}

	public enum DestFactor {
		CONSTANT_ALPHA(32771),
		CONSTANT_COLOR(32769),
		DST_ALPHA(772),
		DST_COLOR(774),
		ONE(1),
		ONE_MINUS_CONSTANT_ALPHA(32772),
		ONE_MINUS_CONSTANT_COLOR(32770),
		ONE_MINUS_DST_ALPHA(773),
		ONE_MINUS_DST_COLOR(775),
		ONE_MINUS_SRC_ALPHA(771),
		ONE_MINUS_SRC_COLOR(769),
		SRC_ALPHA(770),
		SRC_COLOR(768),
		ZERO(0);

		public final int f_84885_;
		public final int value;

		DestFactor(int value) {
			this.f_84885_ = value;
			this.value = value;
		}
	}

	public enum SourceFactor {
		CONSTANT_ALPHA(32771),
		CONSTANT_COLOR(32769),
		DST_ALPHA(772),
		DST_COLOR(774),
		ONE(1),
		ONE_MINUS_CONSTANT_ALPHA(32772),
		ONE_MINUS_CONSTANT_COLOR(32770),
		ONE_MINUS_DST_ALPHA(773),
		ONE_MINUS_DST_COLOR(775),
		ONE_MINUS_SRC_ALPHA(771),
		ONE_MINUS_SRC_COLOR(769),
		SRC_ALPHA(770),
		SRC_ALPHA_SATURATE(776),
		SRC_COLOR(768),
		ZERO(0);

		public final int f_84898_;
		public final int value;

		SourceFactor(int value) {
			this.f_84898_ = value;
			this.value = value;
		}
	}

	/**
	 * This and the two below are empty; Minecraft's versions make the OpenGL calls that select a
	 * texture unit, bind a texture and use a program.
	 */
	public static void _activeTexture(int texture) {
	}

	public static void _bindTexture(int texture) {
	}

	public static void _glUseProgram(int program) {
	}
}
