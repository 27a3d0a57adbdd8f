// Stand-in for Minecraft: ResourceManager, with only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
	default java.io.InputStream m_215595_(net.minecraft.resources.ResourceLocation resourceLocation) {
		return null;
	}
}
