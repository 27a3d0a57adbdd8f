// Stand-in for the base mod: SixEyesOnEffectActiveTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SixEyesOnEffectActiveTickProcedure {
	protected SixEyesOnEffectActiveTickProcedure() {
	}
}
