// Stand-in for Minecraft: AbstractHorse, with only what the mod calls.
package net.minecraft.world.entity.animal.horse;

public abstract class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
	protected AbstractHorse() {
	}

	protected AbstractHorse(net.minecraft.world.entity.EntityType<? extends AbstractHorse> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
}
