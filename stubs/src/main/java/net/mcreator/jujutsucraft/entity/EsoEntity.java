// Stand-in for the base mod: EsoEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EsoEntity extends net.minecraft.world.entity.monster.Monster {
	protected EsoEntity() {
	}

	public EsoEntity(net.minecraft.world.entity.EntityType<EsoEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
