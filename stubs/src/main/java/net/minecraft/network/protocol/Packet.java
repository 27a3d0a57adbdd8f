// Stand-in for Minecraft: Packet, with only what the mod calls.
package net.minecraft.network.protocol;

public interface Packet<T extends net.minecraft.network.PacketListener> {
}
