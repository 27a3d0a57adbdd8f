// Stand-in for Minecraft: EffectRenderingInventoryScreen, with only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

public abstract class EffectRenderingInventoryScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<T> {
	protected EffectRenderingInventoryScreen() {
	}
}
