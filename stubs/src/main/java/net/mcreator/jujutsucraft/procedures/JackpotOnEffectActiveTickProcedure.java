// Stand-in for the base mod: JackpotOnEffectActiveTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class JackpotOnEffectActiveTickProcedure {
	protected JackpotOnEffectActiveTickProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
