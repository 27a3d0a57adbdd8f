// Stand-in for the player animation library: AnimationFormat, with only what the mod calls.
package dev.kosmx.playerAnim.core.data;

public enum AnimationFormat {
	JSON_EMOTECRAFT,
	JSON_MC_ANIM,
	QUARK,
	BINARY,
	SERVER,
	UNKNOWN;
}
