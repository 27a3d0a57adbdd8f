// Stand-in for the base mod: PendantTodoAoiItemIsDroppedByPlayerProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class PendantTodoAoiItemIsDroppedByPlayerProcedure {
	protected PendantTodoAoiItemIsDroppedByPlayerProcedure() {
	}
	public static void execute(net.minecraft.server.level.ServerLevel serverLevel, double iValue, double iValue2, double iValue3, net.minecraft.world.entity.player.Player player) {
	}
}
