// Stand-in for the base mod: GetSukunaLevelProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetSukunaLevelProcedure {
	protected GetSukunaLevelProcedure() {
	}
	public static double execute(net.minecraft.world.entity.LivingEntity livingEntity) {
		return 0.0D;
	}
}
