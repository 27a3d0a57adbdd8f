// Stand-in for Minecraft: TitleScreen, with only what the mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen extends net.minecraft.client.gui.screens.Screen {
	public TitleScreen() {
	}
	/** realmsNotificationsScreen */
	private com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen f_96726_;
	/** Forge's update indicator on the title screen */
	private net.minecraftforge.client.gui.TitleScreenModUpdateIndicator modUpdateNotification;
	/** realmsNotificationsEnabled: the stand-in has no Realms. */
	private boolean m_96789_() {
		return false;
	}
	/** render (readable name; hands on to m_88315_) */
	public void render(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		m_88315_(guiGraphics, mouseX, mouseY, partialTick);
	}
}
