// Stand-in for the base mod: JackpotOnEffectActiveTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class JackpotOnEffectActiveTickProcedure {
	protected JackpotOnEffectActiveTickProcedure() {
	}
}
