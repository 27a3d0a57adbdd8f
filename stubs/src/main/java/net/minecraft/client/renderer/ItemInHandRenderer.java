// Stand-in for Minecraft: ItemInHandRenderer, with only what the mod calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
	public ItemInHandRenderer() {
	}

}
