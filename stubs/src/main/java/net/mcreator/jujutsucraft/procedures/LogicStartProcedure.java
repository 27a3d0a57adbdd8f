// Stand-in for the base mod: LogicStartProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicStartProcedure {
	protected LogicStartProcedure() {
	}
	/** Whether the entity may start a technique now: the stand-in has no stun or cooldown states, so any living entity may. */
	public static boolean execute(net.minecraft.world.entity.Entity entity) {
		return entity instanceof net.minecraft.world.entity.LivingEntity living && living.m_6084_();
	}
}
