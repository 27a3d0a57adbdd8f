// Stand-in for the base mod: ZeninMakiCullingGameEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ZeninMakiCullingGameEntity extends net.minecraft.world.entity.monster.Monster {
	protected ZeninMakiCullingGameEntity() {
	}

	public ZeninMakiCullingGameEntity(net.minecraft.world.entity.EntityType<ZeninMakiCullingGameEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
