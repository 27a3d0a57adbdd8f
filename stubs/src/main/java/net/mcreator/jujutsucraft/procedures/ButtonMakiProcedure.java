// Stand-in for the base mod: ButtonMakiProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ButtonMakiProcedure {
	protected ButtonMakiProcedure() {
	}
	public static boolean execute(net.minecraft.client.player.LocalPlayer localPlayer) {
		return false;
	}
}
