// Stand-in for Minecraft: ClientGamePacketListener, with only what the mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener extends net.minecraft.network.PacketListener {
}
