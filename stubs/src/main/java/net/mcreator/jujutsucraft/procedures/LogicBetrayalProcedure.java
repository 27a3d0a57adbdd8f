// Stand-in for the base mod: LogicBetrayalProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicBetrayalProcedure {
	protected LogicBetrayalProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity sourceentity) {
		return false;
	}
}
