// Stand-in for the base mod: CooldownTimeEffectStartedappliedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CooldownTimeEffectStartedappliedProcedure {
	protected CooldownTimeEffectStartedappliedProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
