// Stand-in for Minecraft: ProfilerFiller, with only what the mod calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
	default void m_6180_(String name) {
	}

	default void m_7238_() {
	}
}
