// Stand-in for Minecraft: OptionsScreen, with only what the mod calls.
package net.minecraft.client.gui.screens;

public class OptionsScreen extends net.minecraft.client.gui.screens.Screen {
	protected OptionsScreen() {
	}
}
