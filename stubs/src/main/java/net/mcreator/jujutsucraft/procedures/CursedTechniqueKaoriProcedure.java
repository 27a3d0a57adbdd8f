// Stand-in for the base mod: CursedTechniqueKaoriProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueKaoriProcedure {
	protected CursedTechniqueKaoriProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity) {
	}
}
