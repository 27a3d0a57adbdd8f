// Stand-in for the base mod: LogicAttackTargetStartProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicAttackTargetStartProcedure {
	protected LogicAttackTargetStartProcedure() {
	}
	/** execute: whether the mob may start on the target just set: one LogicAttackProcedure allows it, and not its owner (OWNER_UUID). */
	public static boolean execute(net.minecraft.server.level.ServerLevel serverLevel, net.minecraft.world.entity.Mob mob) {
		net.minecraft.world.entity.LivingEntity target = mob.m_5448_();
		return target != null && !target.m_20149_().equals(mob.getPersistentData().m_128461_("OWNER_UUID")) && LogicAttackProcedure.execute(serverLevel, mob, target);
	}
}
