// Stand-in for the base mod: WombProfusionActiveProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class WombProfusionActiveProcedure {
	protected WombProfusionActiveProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
