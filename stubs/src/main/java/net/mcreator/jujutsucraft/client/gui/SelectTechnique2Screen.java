// Stand-in for the base mod: SelectTechnique2Screen, with only what the mod calls.
package net.mcreator.jujutsucraft.client.gui;

public class SelectTechnique2Screen {
	protected SelectTechnique2Screen() {
	}
	public void m_7856_() {
	}

	protected void m_7286_(net.minecraft.client.gui.GuiGraphics g, float pt, int mx, int my) {
	}

	protected void m_280003_(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
	}

	public boolean m_6375_(double mx, double my, int button) {
		return false;
	}

	public boolean m_6050_(double mx, double my, double delta) {
		return false;
	}

	protected void m_181908_() {
	}

	public int f_96543_;

	public net.minecraft.client.Minecraft f_96541_;

	public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() {
		return null;
	}

	public int f_96544_;

	public int f_97735_;

	public SelectTechnique2Screen(net.mcreator.jujutsucraft.world.inventory.SelectTechnique2Menu selectTechnique2Menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component component) {
	}

	public java.util.List<net.minecraft.client.gui.components.Renderable> f_169369_;

	public net.mcreator.jujutsucraft.world.inventory.SelectTechnique2Menu m_6262_() {
		return null;
	}

	public net.minecraft.network.chat.Component m_96636_() {
		return null;
	}
}
