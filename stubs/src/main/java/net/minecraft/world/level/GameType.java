// Stand-in for Minecraft: GameType, with only what the mod calls.
package net.minecraft.world.level;

public enum GameType {
	SURVIVAL,
	CREATIVE,
	ADVENTURE,
	SPECTATOR;

}
