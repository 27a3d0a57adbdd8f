// Stand-in for the base mod: ChosoDomainExpansionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChosoDomainExpansionProcedure {
	protected ChosoDomainExpansionProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
