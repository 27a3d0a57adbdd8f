// Stand-in for the base mod: CursedTechniqueDhruvProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueDhruvProcedure {
	protected CursedTechniqueDhruvProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.Entity entity) {
	}
}
