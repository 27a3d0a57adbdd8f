// Stand-in for the base mod: BathynomusGiganteusEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class BathynomusGiganteusEntity extends net.minecraft.world.entity.monster.Monster {
	protected BathynomusGiganteusEntity() {
	}

	public BathynomusGiganteusEntity(net.minecraft.world.entity.EntityType<BathynomusGiganteusEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
