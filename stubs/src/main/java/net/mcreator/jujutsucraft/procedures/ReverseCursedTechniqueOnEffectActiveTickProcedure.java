// Stand-in for the base mod: ReverseCursedTechniqueOnEffectActiveTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ReverseCursedTechniqueOnEffectActiveTickProcedure {
	protected ReverseCursedTechniqueOnEffectActiveTickProcedure() {
	}
}
