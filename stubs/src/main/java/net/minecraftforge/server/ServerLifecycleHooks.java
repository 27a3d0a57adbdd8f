// Stand-in for Forge: ServerLifecycleHooks, with only what the mod calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
	protected ServerLifecycleHooks() {
	}
	private static volatile net.minecraft.server.MinecraftServer standInCurrentServer;

	/** The running server, null when none runs. */
	public static net.minecraft.server.MinecraftServer getCurrentServer() {
		return standInCurrentServer;
	}

	/** Stand-in hook: the stand-in game sets the server it runs (null when it stops). */
	public static void setCurrentServer(net.minecraft.server.MinecraftServer server) {
		standInCurrentServer = server;
	}
}
