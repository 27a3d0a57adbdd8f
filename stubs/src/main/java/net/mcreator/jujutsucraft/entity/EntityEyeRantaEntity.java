// Stand-in for the base mod: EntityEyeRantaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityEyeRantaEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityEyeRantaEntity() {
	}

	public EntityEyeRantaEntity(net.minecraft.world.entity.EntityType<EntityEyeRantaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
