// Stand-in for Minecraft: LevelStorageSource, with only what the mod calls.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
	public LevelStorageSource() {
	}

	/** levelExists */
	public boolean m_78255_(String levelName) {
		return false;
	}

	public boolean levelExists(String levelName) {
		return m_78255_(levelName);
	}
}
