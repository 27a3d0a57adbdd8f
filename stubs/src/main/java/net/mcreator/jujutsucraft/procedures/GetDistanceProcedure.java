// Stand-in for the base mod: GetDistanceProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetDistanceProcedure {
	protected GetDistanceProcedure() {
	}

	/** The distance from the entity to its target (m_5448_); 0 with none. */
	public static double execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
		return entity instanceof net.minecraft.world.entity.Mob mob && mob.m_5448_() != null ? mob.m_20270_(mob.m_5448_()) : 0;
	}
}
