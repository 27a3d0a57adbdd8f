// Stand-in for the base mod: MeteorEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class MeteorEntity extends net.minecraft.world.entity.monster.Monster {
	protected MeteorEntity() {
	}

	public MeteorEntity(net.minecraft.world.entity.EntityType<MeteorEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
