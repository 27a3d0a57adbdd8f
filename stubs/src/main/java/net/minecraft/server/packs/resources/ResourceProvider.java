// Stand-in for Minecraft: ResourceProvider, where resources are read from (handed out by Forge's RegisterShadersEvent; the mod only passes it on).
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
}
