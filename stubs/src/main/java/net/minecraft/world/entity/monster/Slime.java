// Stand-in for Minecraft: Slime, with only what the mod calls.
package net.minecraft.world.entity.monster;

public class Slime extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
	protected Slime() {
	}
}
