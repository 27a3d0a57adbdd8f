// Stand-in for the base mod: KashimoDomainProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KashimoDomainProcedure {
	protected KashimoDomainProcedure() {
	}
}
