// Stand-in for the base mod: SkillAntiGravityReversedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SkillAntiGravityReversedProcedure {
	protected SkillAntiGravityReversedProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
	}
}
