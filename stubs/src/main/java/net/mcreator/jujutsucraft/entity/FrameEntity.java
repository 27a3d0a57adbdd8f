// Stand-in for the base mod: FrameEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class FrameEntity extends net.minecraft.world.entity.monster.Monster {
	protected FrameEntity() {
	}

	public FrameEntity(net.minecraft.world.entity.EntityType<FrameEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
