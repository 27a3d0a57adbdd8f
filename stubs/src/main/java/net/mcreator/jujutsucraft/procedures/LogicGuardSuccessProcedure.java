// Stand-in for the base mod: LogicGuardSuccessProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicGuardSuccessProcedure {
	protected LogicGuardSuccessProcedure() {
	}
	public static boolean execute(net.minecraft.world.entity.LivingEntity livingEntity, net.minecraft.world.entity.LivingEntity livingEntity2) {
		return false;
	}
}
