// Stand-in for Minecraft: PlayerTabOverlay, with only what the mod calls.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
	protected PlayerTabOverlay() {
	}
	/** render: the stand-in client draws no player list. */
	public void m_280406_(net.minecraft.client.gui.GuiGraphics guiGraphics, int width, net.minecraft.world.scores.Scoreboard scoreboard, net.minecraft.world.scores.Objective objective) {
	}
	/** render (readable name; hands on to m_280406_) */
	public void render(net.minecraft.client.gui.GuiGraphics guiGraphics, int width, net.minecraft.world.scores.Scoreboard scoreboard, net.minecraft.world.scores.Objective objective) {
		m_280406_(guiGraphics, width, scoreboard, objective);
	}
}
