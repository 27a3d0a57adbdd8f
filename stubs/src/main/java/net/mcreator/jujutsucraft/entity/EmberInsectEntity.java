// Stand-in for the base mod: EmberInsectEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EmberInsectEntity extends net.minecraft.world.entity.monster.Monster {
	protected EmberInsectEntity() {
	}

	public EmberInsectEntity(net.minecraft.world.entity.EntityType<EmberInsectEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
