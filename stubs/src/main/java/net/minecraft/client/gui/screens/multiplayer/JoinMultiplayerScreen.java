// Stand-in for Minecraft: JoinMultiplayerScreen, with only what the mod calls.
package net.minecraft.client.gui.screens.multiplayer;

public class JoinMultiplayerScreen extends net.minecraft.client.gui.screens.Screen {
	protected JoinMultiplayerScreen() {
	}
}
