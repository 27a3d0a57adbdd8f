// Stand-in for Minecraft: SkinManager, with only what the mod calls.
package net.minecraft.client.resources;

public class SkinManager {
	public SkinManager() {
	}

	/** registerSkins */
	public void m_118817_(com.mojang.authlib.GameProfile profile, net.minecraft.client.resources.SkinManager.SkinTextureCallback callback, boolean requireSecure) {
	}

	public interface SkinTextureCallback {
		/** onSkinTextureAvailable */
		void m_118856_(com.mojang.authlib.minecraft.MinecraftProfileTexture.Type type, net.minecraft.resources.ResourceLocation location, com.mojang.authlib.minecraft.MinecraftProfileTexture texture);
	}
}
