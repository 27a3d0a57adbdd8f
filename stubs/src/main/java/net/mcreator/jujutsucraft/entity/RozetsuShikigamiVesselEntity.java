// Stand-in for the base mod: RozetsuShikigamiVesselEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class RozetsuShikigamiVesselEntity extends net.minecraft.world.entity.monster.Monster {
	protected RozetsuShikigamiVesselEntity() {
	}

	public RozetsuShikigamiVesselEntity(net.minecraft.world.entity.EntityType<RozetsuShikigamiVesselEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
