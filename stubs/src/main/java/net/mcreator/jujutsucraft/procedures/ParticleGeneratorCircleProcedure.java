// Stand-in for the base mod: ParticleGeneratorCircleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ParticleGeneratorCircleProcedure {
	protected ParticleGeneratorCircleProcedure() {
	}
}
