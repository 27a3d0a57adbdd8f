// Stand-in for the base mod: RabbitEscapeEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class RabbitEscapeEntity extends net.minecraft.world.entity.monster.Monster {
	protected RabbitEscapeEntity() {
	}

	public RabbitEscapeEntity(net.minecraft.world.entity.EntityType<RabbitEscapeEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
