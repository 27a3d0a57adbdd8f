// Stand-in for the base mod: UnlimitedVoidProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class UnlimitedVoidProcedure {
	protected UnlimitedVoidProcedure() {
	}
}
