// Stand-in for Minecraft: AbstractSkeleton, with only what the mod calls.
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster {
	protected AbstractSkeleton() {
	}

	protected AbstractSkeleton(net.minecraft.world.entity.EntityType<? extends AbstractSkeleton> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
}
