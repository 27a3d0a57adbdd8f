// Stand-in for Forge: ForgeGui, with only what the mod calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui extends net.minecraft.client.gui.Gui {
	protected ForgeGui() {
	}
	public boolean shouldDrawSurvivalElements() {
		return false;
	}

	public void setupOverlayRenderState(boolean bValue, boolean bValue2) {
	}

	public int leftHeight;
}
