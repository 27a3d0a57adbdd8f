// Stand-in for the base mod: CalculateAttackProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CalculateAttackProcedure {
	protected CalculateAttackProcedure() {
	}
}
