// Stand-in for the base mod: MahitoEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class MahitoEntity extends net.minecraft.world.entity.monster.Monster {
	protected MahitoEntity() {
	}

	public MahitoEntity(net.minecraft.world.entity.EntityType<MahitoEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
