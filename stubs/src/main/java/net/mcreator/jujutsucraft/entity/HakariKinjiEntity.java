// Stand-in for the base mod: HakariKinjiEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class HakariKinjiEntity extends net.minecraft.world.entity.monster.Monster {
	protected HakariKinjiEntity() {
	}

	public HakariKinjiEntity(net.minecraft.world.entity.EntityType<HakariKinjiEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
