// Stand-in for the base mod: CursedTechniqueOnPotionActiveTick3Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedTechniqueOnPotionActiveTick3Procedure {
	protected CursedTechniqueOnPotionActiveTick3Procedure() {
	}
}
