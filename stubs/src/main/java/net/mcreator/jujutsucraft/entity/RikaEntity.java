// Stand-in for the base mod: RikaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class RikaEntity extends net.minecraft.world.entity.monster.Monster {
	protected RikaEntity() {
	}

	public RikaEntity(net.minecraft.world.entity.EntityType<RikaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
