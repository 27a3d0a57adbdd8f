// Stand-in for the base mod: KeyChangeTechniqueOnKeyPressed4Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KeyChangeTechniqueOnKeyPressed4Procedure {
	protected KeyChangeTechniqueOnKeyPressed4Procedure() {
	}
	public static void execute(net.minecraft.world.level.Level level, double fValue, double iValue, double fValue2, net.minecraft.world.entity.player.Player player, double dValue, int iValue2) {
	}
}
