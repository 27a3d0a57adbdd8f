// Stand-in for the base mod: PurpleEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class PurpleEntity extends net.minecraft.world.entity.monster.Monster {
	protected PurpleEntity() {
	}

	public PurpleEntity(net.minecraft.world.entity.EntityType<PurpleEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
