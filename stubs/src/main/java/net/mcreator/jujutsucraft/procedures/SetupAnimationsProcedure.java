// Stand-in for the base mod: SetupAnimationsProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SetupAnimationsProcedure {
	protected SetupAnimationsProcedure() {
	}
	public static void onClientSetup(net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent fMLClientSetupEvent) {
	}
}
