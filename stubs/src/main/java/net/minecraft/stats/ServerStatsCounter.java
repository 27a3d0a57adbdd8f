// Stand-in for Minecraft: ServerStatsCounter, with only what the mod calls.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
	public ServerStatsCounter() {
	}
}
