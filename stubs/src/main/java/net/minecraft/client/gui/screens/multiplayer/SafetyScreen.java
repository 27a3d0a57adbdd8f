// Stand-in for Minecraft: SafetyScreen, with only what the mod calls.
package net.minecraft.client.gui.screens.multiplayer;

public class SafetyScreen extends net.minecraft.client.gui.screens.Screen {
	protected SafetyScreen() {
	}
}
