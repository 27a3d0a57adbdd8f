// Stand-in for the base mod: InfinityActiveTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class InfinityActiveTickProcedure {
	protected InfinityActiveTickProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
