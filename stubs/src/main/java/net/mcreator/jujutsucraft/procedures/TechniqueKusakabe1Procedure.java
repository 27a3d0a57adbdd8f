// Stand-in for the base mod: TechniqueKusakabe1Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueKusakabe1Procedure {
	protected TechniqueKusakabe1Procedure() {
	}
}
