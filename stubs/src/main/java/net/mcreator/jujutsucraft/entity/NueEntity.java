// Stand-in for the base mod: NueEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class NueEntity extends net.minecraft.world.entity.monster.Monster {
	protected NueEntity() {
	}

	public NueEntity(net.minecraft.world.entity.EntityType<NueEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
