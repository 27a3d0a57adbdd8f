// Stand-in for Minecraft: Renderable, a part of a screen that draws itself.
package net.minecraft.client.gui.components;

public interface Renderable {
	/** render */
	default void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}
}
