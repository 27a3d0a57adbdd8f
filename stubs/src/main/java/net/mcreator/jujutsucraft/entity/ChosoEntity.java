// Stand-in for the base mod: ChosoEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ChosoEntity extends net.minecraft.world.entity.monster.Monster {
	protected ChosoEntity() {
	}

	public ChosoEntity(net.minecraft.world.entity.EntityType<ChosoEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
