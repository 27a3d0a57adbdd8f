// Stand-in for Minecraft: ClientboundSetTitleTextPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
	protected ClientboundSetTitleTextPacket() {
	}
	public ClientboundSetTitleTextPacket(net.minecraft.network.chat.Component component) {
		this.standInText = component;
	}

	/** Stand-in: the text the client shows. */
	public net.minecraft.network.chat.Component standInText;
}
