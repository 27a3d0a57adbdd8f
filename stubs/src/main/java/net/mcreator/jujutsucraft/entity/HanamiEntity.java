// Stand-in for the base mod: HanamiEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class HanamiEntity extends net.minecraft.world.entity.monster.Monster {
	protected HanamiEntity() {
	}

	public HanamiEntity(net.minecraft.world.entity.EntityType<HanamiEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
