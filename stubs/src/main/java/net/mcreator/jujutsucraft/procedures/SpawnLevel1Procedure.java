// Stand-in for the base mod: SpawnLevel1Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SpawnLevel1Procedure {
	protected SpawnLevel1Procedure() {
	}
}
