// Stand-in for the base mod: ToadEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ToadEntity extends net.minecraft.world.entity.monster.Monster {
	protected ToadEntity() {
	}

	public ToadEntity(net.minecraft.world.entity.EntityType<ToadEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
