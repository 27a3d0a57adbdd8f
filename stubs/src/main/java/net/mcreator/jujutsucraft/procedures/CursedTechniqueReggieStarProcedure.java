// Stand-in for the base mod: CursedTechniqueReggieStarProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueReggieStarProcedure {
	protected CursedTechniqueReggieStarProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.Entity entity) {
	}
}
