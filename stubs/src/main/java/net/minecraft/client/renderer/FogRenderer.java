// Stand-in for Minecraft: FogRenderer, with only what the mod calls.
package net.minecraft.client.renderer;

public class FogRenderer {
	protected FogRenderer() {
	}

	public enum FogMode {
		FOG_SKY,
		FOG_TERRAIN;
	}
}
