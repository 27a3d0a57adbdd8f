// Stand-in for the base mod: TigerFuneralEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class TigerFuneralEntity extends net.minecraft.world.entity.monster.Monster {
	protected TigerFuneralEntity() {
	}

	public TigerFuneralEntity(net.minecraft.world.entity.EntityType<TigerFuneralEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
