// Stand-in for the base mod: MahoragaFrogEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class MahoragaFrogEntity extends net.minecraft.world.entity.monster.Monster {
	protected MahoragaFrogEntity() {
	}

	public MahoragaFrogEntity(net.minecraft.world.entity.EntityType<MahoragaFrogEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
