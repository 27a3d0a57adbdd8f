// Stand-in for the base mod: CursedSpeechProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedSpeechProcedure {
	protected CursedSpeechProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
