// Stand-in for the base mod: ChargeParticleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChargeParticleProcedure {
	protected ChargeParticleProcedure() {
	}
	public static void execute(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, double dValue) {
	}
}
