// Stand-in for the base mod: ChargeParticleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChargeParticleProcedure {
	protected ChargeParticleProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity, double mode) {
	}
}
