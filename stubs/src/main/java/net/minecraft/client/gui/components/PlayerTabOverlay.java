// Stand-in for Minecraft: PlayerTabOverlay, with only what the mod calls.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
	protected PlayerTabOverlay() {
	}
}
