// Stand-in for Minecraft: MenuProvider, with only what the mod calls.
package net.minecraft.world;

public interface MenuProvider {
	default net.minecraft.network.chat.Component m_5446_() {
		return null;
	}

	default net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
		return null;
	}
}
