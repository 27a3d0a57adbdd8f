// Stand-in for the base mod: SupremeMartialSolutionRightClickedInAirProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SupremeMartialSolutionRightClickedInAirProcedure {
	protected SupremeMartialSolutionRightClickedInAirProcedure() {
	}
	public static void execute(net.minecraft.server.level.ServerLevel serverLevel, net.minecraft.world.entity.monster.Monster monster) {
	}
}
