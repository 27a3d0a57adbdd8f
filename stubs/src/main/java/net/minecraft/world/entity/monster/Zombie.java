// Stand-in for Minecraft: Zombie, with only what the mod calls.
package net.minecraft.world.entity.monster;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
	protected Zombie() {
	}

	public Zombie(net.minecraft.world.entity.EntityType<? extends Zombie> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
}
