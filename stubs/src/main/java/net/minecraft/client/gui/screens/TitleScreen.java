// Stand-in for Minecraft: TitleScreen, with only what the mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen extends net.minecraft.client.gui.screens.Screen {
	public TitleScreen() {
	}
}
