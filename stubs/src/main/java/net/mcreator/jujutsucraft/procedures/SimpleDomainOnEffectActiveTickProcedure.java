// Stand-in for the base mod: SimpleDomainOnEffectActiveTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SimpleDomainOnEffectActiveTickProcedure {
	protected SimpleDomainOnEffectActiveTickProcedure() {
	}
}
