// Stand-in for Minecraft: ExperienceOrb, with only what the mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends net.minecraft.world.entity.Entity {
	protected ExperienceOrb() {
	}
}
