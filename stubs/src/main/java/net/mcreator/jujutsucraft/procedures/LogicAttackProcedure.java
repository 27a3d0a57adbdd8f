// Stand-in for the base mod: LogicAttackProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicAttackProcedure {
	protected LogicAttackProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity entity2) {
		return false;
	}
}
