// Stand-in for the base mod: ChangeCurseEnergyProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChangeCurseEnergyProcedure {
	protected ChangeCurseEnergyProcedure() {
	}
	public static void execute(net.minecraft.server.level.ServerPlayer serverPlayer, int iValue) {
	}
}
