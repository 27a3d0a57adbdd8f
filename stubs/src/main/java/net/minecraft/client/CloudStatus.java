// Stand-in for Minecraft: CloudStatus, with only what the mod calls.
package net.minecraft.client;

public enum CloudStatus {
	OFF,
	FAST,
	FANCY;
}
