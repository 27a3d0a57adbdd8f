// Stand-in for the base mod: TechniqueIaiYudukiProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueIaiYudukiProcedure {
	protected TechniqueIaiYudukiProcedure() {
	}
}
