// Stand-in for the base mod: GetDistanceNearestEnemyProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetDistanceNearestEnemyProcedure {
	protected GetDistanceNearestEnemyProcedure() {
	}
}
