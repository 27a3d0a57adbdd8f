// Stand-in for the base mod: FushiguroMegumiShibuyaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class FushiguroMegumiShibuyaEntity extends net.minecraft.world.entity.monster.Monster {
	protected FushiguroMegumiShibuyaEntity() {
	}

	public FushiguroMegumiShibuyaEntity(net.minecraft.world.entity.EntityType<FushiguroMegumiShibuyaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
