// Stand-in for the base mod: ReturnEnergyColorProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ReturnEnergyColorProcedure {
	protected ReturnEnergyColorProcedure() {
	}
	public static int execute(net.minecraft.world.entity.LivingEntity livingEntity) {
		return 0;
	}
}
