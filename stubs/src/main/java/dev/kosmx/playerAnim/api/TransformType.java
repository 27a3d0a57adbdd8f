// Stand-in for the player animation library: TransformType, with only what the mod calls.
package dev.kosmx.playerAnim.api;

public enum TransformType {
	POSITION,
	ROTATION,
	BEND,
	SCALE;
}
