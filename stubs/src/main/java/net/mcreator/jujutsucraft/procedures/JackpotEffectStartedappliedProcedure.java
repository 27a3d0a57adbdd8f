// Stand-in for the base mod: JackpotEffectStartedappliedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class JackpotEffectStartedappliedProcedure {
	protected JackpotEffectStartedappliedProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity) {
	}
}
