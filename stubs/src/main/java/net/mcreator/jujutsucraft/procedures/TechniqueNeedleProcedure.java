// Stand-in for the base mod: TechniqueNeedleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueNeedleProcedure {
	protected TechniqueNeedleProcedure() {
	}
}
