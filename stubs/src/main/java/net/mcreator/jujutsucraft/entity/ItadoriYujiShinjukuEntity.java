// Stand-in for the base mod: ItadoriYujiShinjukuEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ItadoriYujiShinjukuEntity extends net.minecraft.world.entity.monster.Monster {
	protected ItadoriYujiShinjukuEntity() {
	}

	public ItadoriYujiShinjukuEntity(net.minecraft.world.entity.EntityType<ItadoriYujiShinjukuEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
