// Stand-in for the base mod: ChimeraShadowGardenProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChimeraShadowGardenProcedure {
	protected ChimeraShadowGardenProcedure() {
	}
}
