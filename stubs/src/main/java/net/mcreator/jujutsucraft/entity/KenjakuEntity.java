// Stand-in for the base mod: KenjakuEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class KenjakuEntity extends net.minecraft.world.entity.monster.Monster {
	protected KenjakuEntity() {
	}

	public KenjakuEntity(net.minecraft.world.entity.EntityType<KenjakuEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
