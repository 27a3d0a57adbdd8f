// Stand-in for Minecraft: StatsCounter, with only what the mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
	protected final Map<Stat<?>, Integer> f_13013_ = new HashMap<>();

	public StatsCounter() {
	}

	/** setValue */
	public void m_6085_(net.minecraft.world.entity.player.Player player, Stat<?> stat, int value) {
		f_13013_.put(stat, value);
	}

	/** Stand-in: the values held, as the server sends them to the client (ClientboundAwardStatsPacket). */
	public Map<Stat<?>, Integer> standInValues() {
		return new HashMap<>(f_13013_);
	}

	/** getValue */
	public int m_13015_(Stat<?> stat) {
		return f_13013_.getOrDefault(stat, 0);
	}
}
