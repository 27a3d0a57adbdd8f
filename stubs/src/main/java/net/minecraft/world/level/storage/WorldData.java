// Stand-in for Minecraft: WorldData, with only what the mod calls.
package net.minecraft.world.level.storage;

public interface WorldData {
	/** getLevelName */
	String m_5462_();

	/** overworldData */
	ServerLevelData m_5996_();
}
