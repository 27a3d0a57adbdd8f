// Stand-in for the base mod: SelectTechniqueScreen, with only what the mod calls.
package net.mcreator.jujutsucraft.client.gui;

public class SelectTechniqueScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu> {
	public SelectTechniqueScreen(net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu container, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component text) {
		super(container, inventory, text);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
	}

	/**
	 * Draws nothing in this stub; the base mod's technique screen renders its own background here.
	 */
	@Override
	protected void m_7286_(net.minecraft.client.gui.GuiGraphics g, float pt, int mx, int my) {
	}

	@Override
	protected void m_280003_(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		return super.m_6375_(mx, my, button);
	}

	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		return super.m_6050_(mx, my, delta);
	}

	@Override
	protected void m_181908_() {
		super.m_181908_();
	}
}
