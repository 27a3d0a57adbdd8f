// Stand-in for the base mod: WhenRespawnProcedure, which the addon calls by name (JjcCompat) in the CT reroll cleanup; it does nothing here.
package net.mcreator.jujutsucraft.procedures;

public class WhenRespawnProcedure {
	protected WhenRespawnProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.Entity entity) {
	}
}
