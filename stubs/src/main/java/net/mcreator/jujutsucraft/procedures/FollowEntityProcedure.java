// Stand-in for the base mod: FollowEntityProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class FollowEntityProcedure {
	protected FollowEntityProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity) {
	}
}
