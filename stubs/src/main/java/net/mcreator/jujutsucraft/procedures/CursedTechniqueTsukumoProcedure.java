// Stand-in for the base mod: CursedTechniqueTsukumoProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueTsukumoProcedure {
	protected CursedTechniqueTsukumoProcedure() {
	}
}
