// Stand-in for the base mod: TechniqueSlicingExorcismProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueSlicingExorcismProcedure {
	protected TechniqueSlicingExorcismProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity) {
	}
}
