// Stand-in for the base mod: TechniqueIaiYudukiProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueIaiYudukiProcedure {
	protected TechniqueIaiYudukiProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
