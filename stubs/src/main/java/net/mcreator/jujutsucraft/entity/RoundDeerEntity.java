// Stand-in for the base mod: RoundDeerEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class RoundDeerEntity extends net.minecraft.world.entity.monster.Monster {
	protected RoundDeerEntity() {
	}

	public RoundDeerEntity(net.minecraft.world.entity.EntityType<RoundDeerEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
