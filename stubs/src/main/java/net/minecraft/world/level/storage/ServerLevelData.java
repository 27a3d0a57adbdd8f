// Stand-in for Minecraft: ServerLevelData, with only what the mod calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
	/** isInitialized */
	boolean m_6535_();
}
