// Stand-in for the base mod: EntityDieProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class EntityDieProcedure {
	protected EntityDieProcedure() {
	}
}
