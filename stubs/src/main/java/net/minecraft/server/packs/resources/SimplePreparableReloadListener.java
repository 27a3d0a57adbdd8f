// Stand-in for Minecraft: SimplePreparableReloadListener, with only what the mod calls.
package net.minecraft.server.packs.resources;

public abstract class SimplePreparableReloadListener<T> implements net.minecraft.server.packs.resources.PreparableReloadListener {
	protected SimplePreparableReloadListener() {
	}
	protected T m_5944_(net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
		return null;
	}

	protected void m_5787_(T result, net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
	}

	/** Stand-in for reload: prepare, then apply, on the calling thread (the game has no profiler: null). */
	public final void standInReload(net.minecraft.server.packs.resources.ResourceManager rm) {
		m_5787_(m_5944_(rm, null), rm, null);
	}
}
