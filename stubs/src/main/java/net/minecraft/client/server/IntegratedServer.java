// Stand-in for Minecraft: IntegratedServer, the server of a single-player world, run in the client's process for its host.
package net.minecraft.client.server;

import java.nio.file.Path;

import com.mojang.authlib.GameProfile;

public class IntegratedServer extends net.minecraft.server.MinecraftServer {
	private final GameProfile host;

	protected IntegratedServer() {
		this(Path.of("."), null);
	}

	/** Stand-in: the server of the world folder, hosted by the given player. */
	public IntegratedServer(Path worldDir, GameProfile host) {
		super(worldDir);
		this.host = host;
	}

	@Override
	public boolean m_6982_() {
		return false;
	}

	@Override
	public boolean m_129792_() {
		return true;
	}

	/** isSingleplayerOwner: the profile is the host's. */
	@Override
	public boolean m_7779_(GameProfile profile) {
		return host != null && profile != null && host.getId().equals(profile.getId());
	}
}
