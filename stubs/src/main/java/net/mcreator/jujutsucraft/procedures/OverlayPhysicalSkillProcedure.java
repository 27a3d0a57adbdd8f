// Stand-in for the base mod: OverlayPhysicalSkillProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class OverlayPhysicalSkillProcedure {
	protected OverlayPhysicalSkillProcedure() {
	}
	public static boolean execute(net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
