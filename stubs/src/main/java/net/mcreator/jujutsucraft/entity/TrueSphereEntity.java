// Stand-in for the base mod: TrueSphereEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class TrueSphereEntity extends net.minecraft.world.entity.monster.Monster {
	protected TrueSphereEntity() {
	}

	public TrueSphereEntity(net.minecraft.world.entity.EntityType<TrueSphereEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
