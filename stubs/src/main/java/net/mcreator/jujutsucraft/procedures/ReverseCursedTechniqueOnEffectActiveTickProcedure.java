// Stand-in for the base mod: ReverseCursedTechniqueOnEffectActiveTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ReverseCursedTechniqueOnEffectActiveTickProcedure {
	protected ReverseCursedTechniqueOnEffectActiveTickProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
