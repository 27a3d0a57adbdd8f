// Stand-in for the base mod: EntityAttackStrikeEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityAttackStrikeEntity extends net.minecraft.world.entity.monster.Monster {
	protected EntityAttackStrikeEntity() {
	}

	public EntityAttackStrikeEntity(net.minecraft.world.entity.EntityType<EntityAttackStrikeEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	public void setTexture(String string) {
	}

	/** The base mod's GeckoLib animation setter; the stand-in plays nothing. */
	public void setAnimation(String animation) {
	}
}
