// Stand-in for the base mod: ChangeCursedTechniqueRightClickedInAirProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChangeCursedTechniqueRightClickedInAirProcedure {
	protected ChangeCursedTechniqueRightClickedInAirProcedure() {
	}
}
