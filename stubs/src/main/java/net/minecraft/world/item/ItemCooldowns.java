// Stand-in for Minecraft: ItemCooldowns, with only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
	// The tick each item's cooldown ends at.
	private final Map<Item, Integer> cooldowns = new HashMap<>();
	private int tickCount;
	// The client's cooldowns that this server player's are sent to (the game's cooldown packets), or null.
	private ItemCooldowns client;

	public ItemCooldowns() {
	}

	/** isOnCooldown */
	public boolean m_41519_(Item item) {
		Integer end = cooldowns.get(item);
		return end != null && end > tickCount;
	}

	/** tick: the player's tick counts the cooldowns down. */
	public void m_41518_() {
		tickCount++;
		cooldowns.values().removeIf(end -> end <= tickCount);
	}

	/** addCooldown */
	public void m_41524_(Item item, int ticks) {
		cooldowns.put(item, tickCount + ticks);
		if (client != null)
			client.m_41524_(item, ticks);
	}

	/** removeCooldown */
	public void m_41527_(Item item) {
		cooldowns.remove(item);
		if (client != null)
			client.m_41527_(item);
	}

	/** The stand-in host: a server player's cooldowns started or removed from now on reach this client's, as the game's packets. */
	public void standInSendTo(ItemCooldowns client) {
		this.client = client;
	}
}
