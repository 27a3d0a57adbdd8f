// Stand-in for the base mod: KeySimpleDomainOnKeyPressedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KeySimpleDomainOnKeyPressedProcedure {
	protected KeySimpleDomainOnKeyPressedProcedure() {
	}
	public static void execute(net.minecraft.server.level.ServerLevel serverLevel, double fValue, double iValue, double fValue2, net.minecraft.world.entity.monster.Monster monster) {
	}
}
