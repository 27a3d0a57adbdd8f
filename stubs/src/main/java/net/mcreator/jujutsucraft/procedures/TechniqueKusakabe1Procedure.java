// Stand-in for the base mod: TechniqueKusakabe1Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueKusakabe1Procedure {
	protected TechniqueKusakabe1Procedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
