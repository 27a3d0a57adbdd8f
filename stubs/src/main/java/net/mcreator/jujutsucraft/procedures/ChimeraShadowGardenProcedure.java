// Stand-in for the base mod: ChimeraShadowGardenProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChimeraShadowGardenProcedure {
	protected ChimeraShadowGardenProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
