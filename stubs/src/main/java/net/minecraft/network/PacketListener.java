// Stand-in for Minecraft: PacketListener, with only what the mod calls.
package net.minecraft.network;

public interface PacketListener {
}
