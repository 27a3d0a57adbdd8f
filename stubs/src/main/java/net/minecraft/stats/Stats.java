// Stand-in for Minecraft: Stats, with only what the mod calls.
package net.minecraft.stats;

public class Stats {
	protected Stats() {
	}

	/** ENTITY_KILLED */
	public static final StatType<net.minecraft.world.entity.EntityType<?>> f_12986_ = new StatType<>();
	public static final StatType<net.minecraft.world.entity.EntityType<?>> ENTITY_KILLED = f_12986_;
}
