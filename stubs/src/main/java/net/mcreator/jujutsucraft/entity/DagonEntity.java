// Stand-in for the base mod: DagonEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class DagonEntity extends net.minecraft.world.entity.monster.Monster {
	protected DagonEntity() {
	}

	public DagonEntity(net.minecraft.world.entity.EntityType<DagonEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
