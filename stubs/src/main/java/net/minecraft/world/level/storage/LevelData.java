// Stand-in for Minecraft: LevelData, with only what the mod calls.
package net.minecraft.world.level.storage;

public interface LevelData {
	/** getGameRules */
	net.minecraft.world.level.GameRules m_5470_();

	default net.minecraft.world.level.GameRules getGameRules() {
		return m_5470_();
	}
}
