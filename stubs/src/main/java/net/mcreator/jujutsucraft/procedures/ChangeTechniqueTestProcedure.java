// Stand-in for the base mod: ChangeTechniqueTestProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChangeTechniqueTestProcedure {
	protected ChangeTechniqueTestProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.Entity entity, double dValue4, double dValue5) {
		return false;
	}
}
