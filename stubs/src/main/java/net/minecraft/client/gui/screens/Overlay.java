// Stand-in for Minecraft: Overlay, with only what the mod calls.
package net.minecraft.client.gui.screens;

public abstract class Overlay implements net.minecraft.client.gui.components.Renderable {
	public Overlay() {
	}

}
