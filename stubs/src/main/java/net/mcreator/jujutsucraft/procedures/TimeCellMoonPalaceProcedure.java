// Stand-in for the base mod: TimeCellMoonPalaceProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TimeCellMoonPalaceProcedure {
	protected TimeCellMoonPalaceProcedure() {
	}
}
