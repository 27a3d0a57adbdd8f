// Stand-in for Minecraft: AgeableMob, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
	protected AgeableMob() {
	}

	protected AgeableMob(net.minecraft.world.entity.EntityType<? extends AgeableMob> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}

	public net.minecraft.world.entity.AgeableMob m_142606_(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.AgeableMob other) {
		return this;
	}
}
