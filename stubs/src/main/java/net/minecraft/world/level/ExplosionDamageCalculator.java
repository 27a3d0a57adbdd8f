// Stand-in for Minecraft: ExplosionDamageCalculator, with only what the mod calls.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
	public ExplosionDamageCalculator() {
	}
}
