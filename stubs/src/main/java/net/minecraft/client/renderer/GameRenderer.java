// Stand-in for Minecraft: GameRenderer, with only what the mod calls.
package net.minecraft.client.renderer;

public class GameRenderer implements AutoCloseable {
	private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();
	private final net.minecraft.client.renderer.LightTexture lightTexture = new net.minecraft.client.renderer.LightTexture();
	private net.minecraft.client.renderer.PostChain postEffect;

	public GameRenderer() {
	}

	public static net.minecraft.client.renderer.ShaderInstance m_172811_() {
		return null;
	}

	public static net.minecraft.client.renderer.ShaderInstance m_172814_() {
		return null;
	}

	public static net.minecraft.client.renderer.ShaderInstance m_172817_() {
		return null;
	}

	public static net.minecraft.client.renderer.ShaderInstance m_172820_() {
		return null;
	}

	public static net.minecraft.client.renderer.ShaderInstance getPositionColorShader() {
		return m_172811_();
	}

	public static net.minecraft.client.renderer.ShaderInstance getPositionTexShader() {
		return m_172817_();
	}

	public net.minecraft.client.Camera m_109153_() {
		return mainCamera;
	}

	public net.minecraft.client.renderer.LightTexture m_109154_() {
		return lightTexture;
	}

	public net.minecraft.client.renderer.PostChain m_109149_() {
		return postEffect;
	}

	/**
	 * Clears only the reference here; Minecraft also closes the chain.
	 */
	public void m_109086_() {
		postEffect = null;
	}

	/**
	 * Loads no effect in this stub, so m_109149_ stays null.
	 */
	public void m_109128_(net.minecraft.resources.ResourceLocation effect) {
	}

	/**
	 * Fixed at 192 here; Minecraft derives it from the render-distance option.
	 */
	public float m_109152_() {
		return 192.0F;
	}

	/**
	 * Fixed at 256 here; Minecraft returns four times the render distance.
	 */
	public float m_172790_() {
		return 256.0F;
	}

	public void close() {
	}
}
