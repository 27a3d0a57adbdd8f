// Stand-in for Minecraft: Sensing, with only what the mod calls.
package net.minecraft.world.entity.ai.sensing;

public class Sensing {
	private final net.minecraft.world.entity.Mob mob;

	public Sensing(net.minecraft.world.entity.Mob mob) {
		this.mob = mob;
	}

	/** hasLineOfSight: the stand-in game's blocks hide nothing. */
	public boolean m_148306_(net.minecraft.world.entity.Entity entity) {
		return entity != null && entity.m_9236_() == mob.m_9236_();
	}
}
