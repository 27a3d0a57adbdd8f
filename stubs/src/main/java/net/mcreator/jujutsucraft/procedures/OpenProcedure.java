// Stand-in for the base mod: OpenProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class OpenProcedure {
	protected OpenProcedure() {
	}
}
