// Stand-in for the base mod: SetTagProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SetTagProcedure {
	protected SetTagProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity) {
	}
}
