// Stand-in for Forge: ServerStoppingEvent, posted when the server begins to stop, before its levels are saved and closed.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
	public ServerStoppingEvent(MinecraftServer server) {
		super(server);
	}
}
