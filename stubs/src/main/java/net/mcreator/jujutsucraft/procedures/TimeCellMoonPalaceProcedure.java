// Stand-in for the base mod: TimeCellMoonPalaceProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TimeCellMoonPalaceProcedure {
	protected TimeCellMoonPalaceProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
