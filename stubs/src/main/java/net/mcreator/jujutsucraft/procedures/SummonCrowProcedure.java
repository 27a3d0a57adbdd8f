// Stand-in for the base mod: SummonCrowProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SummonCrowProcedure {
	protected SummonCrowProcedure() {
	}
	public static void execute(net.minecraft.server.level.ServerLevel serverLevel, double fValue, double iValue, double fValue2, net.minecraft.world.entity.monster.Monster monster) {
	}
}
