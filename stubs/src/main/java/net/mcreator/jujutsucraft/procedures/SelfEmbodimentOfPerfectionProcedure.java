// Stand-in for the base mod: SelfEmbodimentOfPerfectionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SelfEmbodimentOfPerfectionProcedure {
	protected SelfEmbodimentOfPerfectionProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
