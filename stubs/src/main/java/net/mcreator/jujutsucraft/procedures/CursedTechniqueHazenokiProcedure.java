// Stand-in for the base mod: CursedTechniqueHazenokiProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueHazenokiProcedure {
	protected CursedTechniqueHazenokiProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.Entity entity) {
	}
}
