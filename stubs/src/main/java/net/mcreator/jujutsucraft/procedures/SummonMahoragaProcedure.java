// Stand-in for the base mod: SummonMahoragaProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SummonMahoragaProcedure {
	protected SummonMahoragaProcedure() {
	}
}
