// Stand-in for Minecraft: LightTexture, with only what the mod calls.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
	public static final int f_173040_ = 15728880;

	public LightTexture() {
	}

	public static int m_109883_(int packedLight) {
		return packedLight >> 4 & 65535;
	}

	public static int m_109894_(int packedLight) {
		return packedLight >> 20 & 65535;
	}

	public static int m_109885_(int blockLight, int skyLight) {
		return blockLight << 4 | skyLight << 20;
	}

	/**
	 * Binds nothing here, unlike Minecraft's lightmap.
	 */
	public void m_109891_() {
	}

	public void m_109896_() {
	}

	public void close() {
	}
}
