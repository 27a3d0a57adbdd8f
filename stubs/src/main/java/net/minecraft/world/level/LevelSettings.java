// Stand-in for Minecraft: LevelSettings, with only what the mod calls.
package net.minecraft.world.level;

/**
 * Holds the settings but has no getters, unlike Minecraft's LevelSettings, which exposes each
 * value.
 */
public class LevelSettings {
	private final String levelName;
	private final GameType gameType;
	private final boolean hardcore;
	private final net.minecraft.world.Difficulty difficulty;
	private final boolean allowCommands;
	private final GameRules gameRules;
	private final WorldDataConfiguration dataConfiguration;

	public LevelSettings(String levelName, GameType gameType, boolean hardcore, net.minecraft.world.Difficulty difficulty, boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
		this.levelName = levelName;
		this.gameType = gameType;
		this.hardcore = hardcore;
		this.difficulty = difficulty;
		this.allowCommands = allowCommands;
		this.gameRules = gameRules;
		this.dataConfiguration = dataConfiguration;
	}

}
