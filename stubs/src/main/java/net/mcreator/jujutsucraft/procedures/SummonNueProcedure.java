// Stand-in for the base mod: SummonNueProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SummonNueProcedure {
	protected SummonNueProcedure() {
	}
}
