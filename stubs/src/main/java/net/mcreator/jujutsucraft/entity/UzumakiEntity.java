// Stand-in for the base mod: UzumakiEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class UzumakiEntity extends net.minecraft.world.entity.monster.Monster {
	protected UzumakiEntity() {
	}

	public UzumakiEntity(net.minecraft.world.entity.EntityType<UzumakiEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
