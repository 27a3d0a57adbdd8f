// Stand-in for Minecraft: SimpleJsonResourceReloadListener, with only what the mod calls.
package net.minecraft.server.packs.resources;

public abstract class SimpleJsonResourceReloadListener extends net.minecraft.server.packs.resources.SimplePreparableReloadListener<java.util.Map<net.minecraft.resources.ResourceLocation,com.google.gson.JsonElement>> {
	protected SimpleJsonResourceReloadListener() {
	}
	protected void apply(java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> map, net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
	}

	public SimpleJsonResourceReloadListener(com.google.gson.Gson gson, String string) {
	}
}
