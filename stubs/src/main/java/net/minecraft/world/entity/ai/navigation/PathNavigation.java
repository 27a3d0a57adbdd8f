// Stand-in for Minecraft: PathNavigation, with only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
	protected final net.minecraft.world.entity.Mob f_26494_;

	public PathNavigation(net.minecraft.world.entity.Mob mob) {
		this.f_26494_ = mob;
	}

	/** stop */
	public void m_26573_() {
	}

	/** moveTo(Entity, speed): the stand-in game finds no paths. */
	public boolean m_5624_(net.minecraft.world.entity.Entity entity, double speed) {
		return false;
	}

	/** createPath(Entity, accuracy) */
	public net.minecraft.world.level.pathfinder.Path m_6570_(net.minecraft.world.entity.Entity entity, int accuracy) {
		return null;
	}

	public net.minecraft.world.level.pathfinder.Path createPath(net.minecraft.world.entity.Entity entity, int accuracy) {
		return m_6570_(entity, accuracy);
	}
}
