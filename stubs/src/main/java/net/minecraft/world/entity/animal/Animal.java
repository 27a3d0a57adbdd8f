// Stand-in for Minecraft: Animal, with only what the mod calls.
package net.minecraft.world.entity.animal;

public abstract class Animal extends net.minecraft.world.entity.AgeableMob {
	protected Animal() {
	}

	protected Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
}
