// Stand-in for the base mod: CrowEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class CrowEntity extends net.minecraft.world.entity.monster.Monster {
	protected CrowEntity() {
	}

	public CrowEntity(net.minecraft.world.entity.EntityType<CrowEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
