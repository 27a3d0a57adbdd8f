// Stand-in for the base mod: PlayAnimationProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class PlayAnimationProcedure {
	protected PlayAnimationProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity) {
	}
}
