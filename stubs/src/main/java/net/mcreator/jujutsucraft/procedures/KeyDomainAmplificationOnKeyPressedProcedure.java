// Stand-in for the base mod: KeyDomainAmplificationOnKeyPressedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KeyDomainAmplificationOnKeyPressedProcedure {
	protected KeyDomainAmplificationOnKeyPressedProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
