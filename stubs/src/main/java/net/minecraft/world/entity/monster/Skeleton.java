// Stand-in for Minecraft: Skeleton, with only what the mod calls.
package net.minecraft.world.entity.monster;

public class Skeleton extends net.minecraft.world.entity.monster.AbstractSkeleton {
	protected Skeleton() {
	}

	public Skeleton(net.minecraft.world.entity.EntityType<? extends Skeleton> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public void m_6504_(net.minecraft.server.level.ServerPlayer serverPlayer, float fValue) {
	}
}
