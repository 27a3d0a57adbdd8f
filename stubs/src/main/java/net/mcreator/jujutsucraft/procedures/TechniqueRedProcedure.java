// Stand-in for the base mod: TechniqueRedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueRedProcedure {
	protected TechniqueRedProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
