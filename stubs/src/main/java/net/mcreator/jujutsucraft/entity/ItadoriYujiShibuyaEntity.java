// Stand-in for the base mod: ItadoriYujiShibuyaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ItadoriYujiShibuyaEntity extends net.minecraft.world.entity.monster.Monster {
	protected ItadoriYujiShibuyaEntity() {
	}

	public ItadoriYujiShibuyaEntity(net.minecraft.world.entity.EntityType<ItadoriYujiShibuyaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
