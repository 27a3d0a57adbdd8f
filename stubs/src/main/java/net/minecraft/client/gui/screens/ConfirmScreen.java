// Stand-in for Minecraft: ConfirmScreen, with only what the mod calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen extends net.minecraft.client.gui.screens.Screen {
	protected ConfirmScreen() {
	}
}
