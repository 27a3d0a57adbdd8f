// Stand-in for the base mod: ItadoriYujiEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ItadoriYujiEntity extends net.minecraft.world.entity.monster.Monster {
	protected ItadoriYujiEntity() {
	}

	public ItadoriYujiEntity(net.minecraft.world.entity.EntityType<ItadoriYujiEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
