// Stand-in for Minecraft: SelectWorldScreen, with only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

public class SelectWorldScreen extends net.minecraft.client.gui.screens.Screen {
	protected SelectWorldScreen() {
	}
}
