// Stand-in for the base mod: AIRoundDeerProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class AIRoundDeerProcedure {
	protected AIRoundDeerProcedure() {
	}
}
