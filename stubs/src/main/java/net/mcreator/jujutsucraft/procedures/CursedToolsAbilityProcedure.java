// Stand-in for the base mod: CursedToolsAbilityProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedToolsAbilityProcedure {
	protected CursedToolsAbilityProcedure() {
	}
}
