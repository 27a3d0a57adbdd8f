// Stand-in for Minecraft: ServerGamePacketListener, with only what the mod calls.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener extends net.minecraft.network.PacketListener {
}
