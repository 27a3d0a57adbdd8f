// Stand-in for the base mod: CleaveProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CleaveProcedure {
	protected CleaveProcedure() {
	}
}
