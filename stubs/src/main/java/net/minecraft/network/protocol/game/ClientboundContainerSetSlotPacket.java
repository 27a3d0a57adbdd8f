// Stand-in for Minecraft: ClientboundContainerSetSlotPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundContainerSetSlotPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
	protected ClientboundContainerSetSlotPacket() {
	}
	public ClientboundContainerSetSlotPacket(int iValue, int iValue2, int iValue3, net.minecraft.world.item.ItemStack itemStack) {
	}
}
