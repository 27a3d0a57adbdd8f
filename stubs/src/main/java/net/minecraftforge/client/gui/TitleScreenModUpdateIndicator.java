// Stand-in for Forge: TitleScreenModUpdateIndicator, with only what the mod calls.
package net.minecraftforge.client.gui;

public class TitleScreenModUpdateIndicator {
	protected TitleScreenModUpdateIndicator() {
	}
}
