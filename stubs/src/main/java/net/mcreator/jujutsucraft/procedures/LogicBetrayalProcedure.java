// Stand-in for the base mod: LogicBetrayalProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicBetrayalProcedure {
	protected LogicBetrayalProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.Level level, net.minecraft.world.entity.PathfinderMob pathfinderMob, net.minecraft.world.entity.LivingEntity livingEntity) {
		return false;
	}
}
