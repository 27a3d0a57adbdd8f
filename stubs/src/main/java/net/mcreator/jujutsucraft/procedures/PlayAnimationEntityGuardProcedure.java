// Stand-in for the base mod: PlayAnimationEntityGuardProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class PlayAnimationEntityGuardProcedure {
	protected PlayAnimationEntityGuardProcedure() {
	}
	public static void execute(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.LivingEntity livingEntity) {
	}
}
