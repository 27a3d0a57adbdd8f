// Stand-in for Minecraft: ServerScoreboard, with only what the mod calls.
package net.minecraft.server;

public class ServerScoreboard extends net.minecraft.world.scores.Scoreboard {
	public ServerScoreboard() {
	}
}
