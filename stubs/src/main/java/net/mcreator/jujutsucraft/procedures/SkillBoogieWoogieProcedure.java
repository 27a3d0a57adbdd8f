// Stand-in for the base mod: SkillBoogieWoogieProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SkillBoogieWoogieProcedure {
	protected SkillBoogieWoogieProcedure() {
	}
	public static void execute(net.minecraft.world.level.Level level, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.player.Player player) {
	}
}
