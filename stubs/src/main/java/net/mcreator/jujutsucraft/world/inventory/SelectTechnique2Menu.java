// Stand-in for the base mod: SelectTechnique2Menu, with only what the mod calls.
package net.mcreator.jujutsucraft.world.inventory;

/**
 * Null-typed menu ignoring inventory and buffer; get returns an empty slot map.
 */
public class SelectTechnique2Menu extends net.minecraft.world.inventory.AbstractContainerMenu implements java.util.function.Supplier<java.util.Map<Integer, net.minecraft.world.inventory.Slot>> {
	public static final java.util.HashMap<String, Object> guistate = new java.util.HashMap<>();
	private final java.util.Map<Integer, net.minecraft.world.inventory.Slot> customSlots = new java.util.HashMap<>();

	public SelectTechnique2Menu(int id, net.minecraft.world.entity.player.Inventory inv, net.minecraft.network.FriendlyByteBuf extraData) {
		super(null, id);
	}

	@Override
	public java.util.Map<Integer, net.minecraft.world.inventory.Slot> get() {
		return customSlots;
	}
}
