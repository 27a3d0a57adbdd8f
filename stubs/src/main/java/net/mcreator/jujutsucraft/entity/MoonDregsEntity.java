// Stand-in for the base mod: MoonDregsEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class MoonDregsEntity extends net.minecraft.world.entity.monster.Monster {
	protected MoonDregsEntity() {
	}

	public MoonDregsEntity(net.minecraft.world.entity.EntityType<MoonDregsEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
