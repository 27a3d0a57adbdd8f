// Stand-in for the base mod: RozetsuShikigamiEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class RozetsuShikigamiEntity extends net.minecraft.world.entity.monster.Monster {
	protected RozetsuShikigamiEntity() {
	}

	public RozetsuShikigamiEntity(net.minecraft.world.entity.EntityType<RozetsuShikigamiEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
