// Stand-in for the base mod: LogicRifleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicRifleProcedure {
	protected LogicRifleProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.Level level, net.minecraft.server.level.ServerPlayer serverPlayer) {
		return false;
	}
}
