// Stand-in for the base mod: LogicAttackTargetStartProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicAttackTargetStartProcedure {
	protected LogicAttackTargetStartProcedure() {
	}
	public static boolean execute(net.minecraft.server.level.ServerLevel serverLevel, net.minecraft.world.entity.Mob mob) {
		return false;
	}
}
