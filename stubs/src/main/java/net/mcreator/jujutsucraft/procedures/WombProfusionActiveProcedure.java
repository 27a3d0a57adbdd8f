// Stand-in for the base mod: WombProfusionActiveProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class WombProfusionActiveProcedure {
	protected WombProfusionActiveProcedure() {
	}
}
