// Stand-in for the base mod: CopiedCursedTechniqueRightclickedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CopiedCursedTechniqueRightclickedProcedure {
	protected CopiedCursedTechniqueRightclickedProcedure() {
	}
	public static void execute(net.minecraft.world.level.Level level, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack itemStack) {
	}
}
