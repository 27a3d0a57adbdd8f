// Stand-in for the base mod: EntityMahitoHand3Entity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EntityMahitoHand3Entity extends net.minecraft.world.entity.monster.Monster {
	protected EntityMahitoHand3Entity() {
	}

	public EntityMahitoHand3Entity(net.minecraft.world.entity.EntityType<EntityMahitoHand3Entity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
