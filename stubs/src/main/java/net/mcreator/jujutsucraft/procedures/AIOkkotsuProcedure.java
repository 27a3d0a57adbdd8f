// Stand-in for the base mod: AIOkkotsuProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class AIOkkotsuProcedure {
	protected AIOkkotsuProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.monster.Monster monster) {
	}
}
