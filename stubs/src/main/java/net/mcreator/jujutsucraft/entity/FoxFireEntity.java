// Stand-in for the base mod: FoxFireEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class FoxFireEntity extends net.minecraft.world.entity.monster.Monster {
	protected FoxFireEntity() {
	}

	public FoxFireEntity(net.minecraft.world.entity.EntityType<FoxFireEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
