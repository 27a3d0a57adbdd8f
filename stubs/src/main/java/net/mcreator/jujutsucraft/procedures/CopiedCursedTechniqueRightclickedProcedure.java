// Stand-in for the base mod: CopiedCursedTechniqueRightclickedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CopiedCursedTechniqueRightclickedProcedure {
	protected CopiedCursedTechniqueRightclickedProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack itemstack) {
	}
}
