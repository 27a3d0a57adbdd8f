// Stand-in for the base mod: MahoragaDogEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class MahoragaDogEntity extends net.minecraft.world.entity.monster.Monster {
	protected MahoragaDogEntity() {
	}

	public MahoragaDogEntity(net.minecraft.world.entity.EntityType<MahoragaDogEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
