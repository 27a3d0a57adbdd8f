// Stand-in for the base mod: SukunaFingerFoodEatenProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SukunaFingerFoodEatenProcedure {
	protected SukunaFingerFoodEatenProcedure() {
	}
}
