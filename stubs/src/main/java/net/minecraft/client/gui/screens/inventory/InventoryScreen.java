// Stand-in for Minecraft: InventoryScreen, with only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen extends net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen<net.minecraft.world.inventory.InventoryMenu> {
	protected InventoryScreen() {
	}
	public static void m_274545_(net.minecraft.client.gui.GuiGraphics guiGraphics, int iValue, int iValue2, int iValue3, float fValue, float fValue2, net.minecraft.world.entity.LivingEntity livingEntity) {
	}
}
