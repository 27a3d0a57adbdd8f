// Stand-in for Minecraft: Screenshot, with only what the mod calls.
package net.minecraft.client;

/**
 * Target-sized images without reading pixels; grab saves and reports nothing.
 */
public class Screenshot {
	protected Screenshot() {
	}

	public static com.mojang.blaze3d.platform.NativeImage m_92279_(com.mojang.blaze3d.pipeline.RenderTarget target) {
		return target == null ? new com.mojang.blaze3d.platform.NativeImage(1, 1, false) : new com.mojang.blaze3d.platform.NativeImage(target.f_83915_, target.f_83916_, false);
	}

	public static void m_92295_(java.io.File gameDirectory, String name, com.mojang.blaze3d.pipeline.RenderTarget target, java.util.function.Consumer<net.minecraft.network.chat.Component> messageConsumer) {
	}

}
