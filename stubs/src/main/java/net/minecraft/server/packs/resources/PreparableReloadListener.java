// Stand-in for Minecraft: PreparableReloadListener, with only what the mod calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
