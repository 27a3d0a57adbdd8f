// Stand-in for Minecraft: ServerLoginPacketListenerImpl, with only what the mod calls.
package net.minecraft.server.network;

public class ServerLoginPacketListenerImpl {
	protected ServerLoginPacketListenerImpl() {
	}
}
