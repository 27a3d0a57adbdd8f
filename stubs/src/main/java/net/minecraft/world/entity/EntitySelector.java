// Stand-in for Minecraft: EntitySelector, with only what the mod calls.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public class EntitySelector {
	protected EntitySelector() {
	}

	/** NO_CREATIVE_OR_SPECTATOR */
	public static final Predicate<Entity> f_20406_ = e -> !(e instanceof net.minecraft.world.entity.player.Player p) || !p.m_5833_() && !p.m_7500_();
	/** NO_SPECTATORS */
	public static final Predicate<Entity> f_20408_ = e -> !e.m_5833_();

	public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR = f_20406_;
}
