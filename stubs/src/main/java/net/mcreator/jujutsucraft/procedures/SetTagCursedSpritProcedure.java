// Stand-in for the base mod: SetTagCursedSpritProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SetTagCursedSpritProcedure {
	protected SetTagCursedSpritProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
