// Stand-in for Minecraft: ClientboundSetTitlesAnimationPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
	protected ClientboundSetTitlesAnimationPacket() {
	}
	public ClientboundSetTitlesAnimationPacket(int iValue, int iValue2, int iValue3) {
	}
}
