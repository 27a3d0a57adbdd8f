// Stand-in for the base mod: GetDistanceProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetDistanceProcedure {
	protected GetDistanceProcedure() {
	}
}
