// Stand-in for the base mod: NeedleEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class NeedleEntity extends net.minecraft.world.entity.monster.Monster {
	protected NeedleEntity() {
	}

	public NeedleEntity(net.minecraft.world.entity.EntityType<NeedleEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
