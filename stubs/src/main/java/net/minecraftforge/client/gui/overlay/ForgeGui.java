// Stand-in for Forge: ForgeGui, with only what the mod calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui extends net.minecraft.client.gui.Gui {
	private net.minecraft.client.Minecraft standInMinecraft;

	protected ForgeGui() {
	}

	public ForgeGui(net.minecraft.client.Minecraft minecraft) {
		super(minecraft);
		this.standInMinecraft = minecraft;
	}

	/** Hearts, armour and food are drawn for a player that can be hurt (survival or adventure) whose view the camera shows. */
	public boolean shouldDrawSurvivalElements() {
		return standInMinecraft != null && standInMinecraft.m_91288_() instanceof net.minecraft.world.entity.player.Player player && !player.m_7500_() && !player.m_5833_();
	}

	public void setupOverlayRenderState(boolean bValue, boolean bValue2) {
	}

	public int leftHeight;
}
