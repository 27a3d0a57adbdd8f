// Stand-in for Minecraft: ClientboundContainerSetSlotPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundContainerSetSlotPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
	protected ClientboundContainerSetSlotPacket() {
	}
	/** Stand-in: the container (-2 the player's inventory), the slot and a copy of its stack, as the client gets them. */
	public int standInContainerId;
	public int standInSlot;
	public net.minecraft.world.item.ItemStack standInItem;

	public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, net.minecraft.world.item.ItemStack itemStack) {
		this.standInContainerId = containerId;
		this.standInSlot = slot;
		this.standInItem = itemStack.m_41777_();
	}
}
