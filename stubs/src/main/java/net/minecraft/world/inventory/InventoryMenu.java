// Stand-in for Minecraft: InventoryMenu, with only what the mod calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
	/** BLOCK_ATLAS */
	public static final net.minecraft.resources.ResourceLocation f_39692_ = new net.minecraft.resources.ResourceLocation("textures/atlas/blocks.png");

	private final net.minecraft.world.Container craftSlots = new net.minecraft.world.SimpleContainer(4);

	public InventoryMenu(net.minecraft.world.entity.player.Inventory inventory, boolean active, net.minecraft.world.entity.player.Player owner) {
		// Ignores its arguments and adds no slots; Minecraft's player menu adds 46.
		super(null, 0);
	}

	/** getCraftSlots */
	@Override
	public net.minecraft.world.Container m_39730_() {
		return craftSlots;
	}
}
