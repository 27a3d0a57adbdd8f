// Stand-in for the base mod: GetDistanceIteratorProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetDistanceIteratorProcedure {
	protected GetDistanceIteratorProcedure() {
	}
	public static double execute(net.minecraft.server.level.ServerPlayer serverPlayer, net.minecraft.world.entity.Entity entity) {
		return 0.0D;
	}
}
