// Stand-in for the base mod: FushiguroMegumiEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class FushiguroMegumiEntity extends net.minecraft.world.entity.monster.Monster {
	protected FushiguroMegumiEntity() {
	}

	public FushiguroMegumiEntity(net.minecraft.world.entity.EntityType<FushiguroMegumiEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
