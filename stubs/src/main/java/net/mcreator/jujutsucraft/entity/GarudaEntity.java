// Stand-in for the base mod: GarudaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class GarudaEntity extends net.minecraft.world.entity.monster.Monster {
	protected GarudaEntity() {
	}

	public GarudaEntity(net.minecraft.world.entity.EntityType<GarudaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
