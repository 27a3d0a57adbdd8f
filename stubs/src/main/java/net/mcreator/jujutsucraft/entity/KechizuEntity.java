// Stand-in for the base mod: KechizuEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class KechizuEntity extends net.minecraft.world.entity.monster.Monster {
	protected KechizuEntity() {
	}

	public KechizuEntity(net.minecraft.world.entity.EntityType<KechizuEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
