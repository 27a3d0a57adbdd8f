// Stand-in for Minecraft: ResourceManagerReloadListener, with only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends net.minecraft.server.packs.resources.PreparableReloadListener {
	void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager);
}
