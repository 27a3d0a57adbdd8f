// Stand-in for the base mod: SukunaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class SukunaEntity extends net.minecraft.world.entity.monster.Monster {
	protected SukunaEntity() {
	}

	public SukunaEntity(net.minecraft.world.entity.EntityType<SukunaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
