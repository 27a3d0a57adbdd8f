// Stand-in for Minecraft: PauseScreen, with only what the mod calls.
package net.minecraft.client.gui.screens;

public class PauseScreen extends net.minecraft.client.gui.screens.Screen {
	protected PauseScreen() {
	}
	public PauseScreen(boolean bValue) {
	}
}
