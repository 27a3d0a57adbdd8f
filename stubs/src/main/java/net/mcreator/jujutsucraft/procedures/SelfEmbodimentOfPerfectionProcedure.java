// Stand-in for the base mod: SelfEmbodimentOfPerfectionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SelfEmbodimentOfPerfectionProcedure {
	protected SelfEmbodimentOfPerfectionProcedure() {
	}
}
