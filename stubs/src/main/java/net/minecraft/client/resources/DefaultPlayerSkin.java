// Stand-in for Minecraft: DefaultPlayerSkin, with only what the mod calls.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
	private static final net.minecraft.resources.ResourceLocation STEVE = new net.minecraft.resources.ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

	protected DefaultPlayerSkin() {
	}

	/** getDefaultSkin */
	public static net.minecraft.resources.ResourceLocation m_118626_() {
		return STEVE;
	}

	/** getDefaultSkin(UUID) */
	public static net.minecraft.resources.ResourceLocation m_118627_(java.util.UUID uuid) {
		return STEVE;
	}

}
