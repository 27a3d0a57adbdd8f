// Stand-in for the base mod: CursedTechniqueOnPotionActiveTick3Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueOnPotionActiveTick3Procedure {
	protected CursedTechniqueOnPotionActiveTick3Procedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
