// Stand-in for the base mod: StartGuardProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class StartGuardProcedure {
	protected StartGuardProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
