// Stand-in for the base mod: CursedTechniqueNanamiProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueNanamiProcedure {
	protected CursedTechniqueNanamiProcedure() {
	}
}
