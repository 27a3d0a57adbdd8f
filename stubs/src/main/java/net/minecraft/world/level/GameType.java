// Stand-in for Minecraft: GameType, with only what the mod calls.
package net.minecraft.world.level;

public enum GameType {
	SURVIVAL,
	CREATIVE,
	ADVENTURE,
	SPECTATOR;

	/** isCreative */
	public boolean m_46408_() {
		return this == CREATIVE;
	}

	/** isSurvival */
	public boolean m_46409_() {
		return this == SURVIVAL || this == ADVENTURE;
	}

	/** isBlockPlacingRestricted */
	public boolean m_46407_() {
		return this == ADVENTURE || this == SPECTATOR;
	}
}
