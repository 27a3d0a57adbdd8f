// Stand-in for the base mod: TechniqueRedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueRedProcedure {
	protected TechniqueRedProcedure() {
	}
}
