// Stand-in for Minecraft: Gui, with only what the mod calls.
package net.minecraft.client.gui;

public class Gui {
	private final net.minecraft.client.gui.components.ChatComponent standInChat = new net.minecraft.client.gui.components.ChatComponent();

	protected Gui() {
	}

	public Gui(net.minecraft.client.Minecraft minecraft) {
	}

	/** getChat */
	public net.minecraft.client.gui.components.ChatComponent m_93076_() {
		return standInChat;
	}

	/** setOverlayMessage: the action bar. */
	public void m_93063_(net.minecraft.network.chat.Component component, boolean animate) {
		standin.StandInGame.showMessage(net.minecraft.client.Minecraft.m_91087_() == null ? null : net.minecraft.client.Minecraft.m_91087_().f_91074_, component, true);
	}
}
