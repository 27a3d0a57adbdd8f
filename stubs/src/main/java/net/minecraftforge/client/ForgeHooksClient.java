// Stand-in for Forge: ForgeHooksClient, with only what the mod calls.
package net.minecraftforge.client;

public class ForgeHooksClient {
	protected ForgeHooksClient() {
	}
	public static void onScreenMouseClickedPre(net.minecraft.client.gui.screens.Screen screen, double dValue, double dValue2, int iValue) {
	}
}
