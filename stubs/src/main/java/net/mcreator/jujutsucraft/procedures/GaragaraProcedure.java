// Stand-in for the base mod: GaragaraProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GaragaraProcedure {
	protected GaragaraProcedure() {
	}
}
