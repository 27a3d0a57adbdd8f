// Stand-in for Forge: IForgeMenuType, with only what the mod calls.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType<T> {
	static <T extends net.minecraft.world.inventory.AbstractContainerMenu> net.minecraft.world.inventory.MenuType<T> create(net.minecraftforge.network.IContainerFactory<T> factory) {
		return new net.minecraft.world.inventory.MenuType<>(factory);
	}

	T create(int windowId, net.minecraft.world.entity.player.Inventory playerInv, net.minecraft.network.FriendlyByteBuf extraData);
}
