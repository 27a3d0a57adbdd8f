// Stand-in for Minecraft: LevelRenderer, with only what the mod calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
	public LevelRenderer() {
	}

	public static int m_109541_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
		return net.minecraft.client.renderer.LightTexture.f_173040_;
	}
}
