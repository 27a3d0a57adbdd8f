// Stand-in for Minecraft (Realms): RealmsNotificationsScreen, with only what the mod calls.
package com.mojang.realmsclient.gui.screens;

public class RealmsNotificationsScreen {
	protected RealmsNotificationsScreen() {
	}
}
