// Stand-in for the base mod: UnlimitedVoidActiveProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class UnlimitedVoidActiveProcedure {
	protected UnlimitedVoidActiveProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
