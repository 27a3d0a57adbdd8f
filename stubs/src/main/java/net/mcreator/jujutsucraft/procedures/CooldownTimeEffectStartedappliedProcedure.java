// Stand-in for the base mod: CooldownTimeEffectStartedappliedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CooldownTimeEffectStartedappliedProcedure {
	protected CooldownTimeEffectStartedappliedProcedure() {
	}
}
