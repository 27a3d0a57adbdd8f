// Stand-in for the base mod: CursedTechniqueFushiguroProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueFushiguroProcedure {
	protected CursedTechniqueFushiguroProcedure() {
	}
}
