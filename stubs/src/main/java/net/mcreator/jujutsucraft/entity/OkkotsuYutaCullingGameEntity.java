// Stand-in for the base mod: OkkotsuYutaCullingGameEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class OkkotsuYutaCullingGameEntity extends net.minecraft.world.entity.monster.Monster {
	protected OkkotsuYutaCullingGameEntity() {
	}

	public OkkotsuYutaCullingGameEntity(net.minecraft.world.entity.EntityType<OkkotsuYutaCullingGameEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
