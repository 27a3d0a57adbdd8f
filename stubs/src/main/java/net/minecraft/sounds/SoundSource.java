// Stand-in for Minecraft: SoundSource, with only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
	MASTER,
	PLAYERS,
	NEUTRAL,
	HOSTILE,
	BLOCKS,
	AMBIENT,
	WEATHER,
	;
}
