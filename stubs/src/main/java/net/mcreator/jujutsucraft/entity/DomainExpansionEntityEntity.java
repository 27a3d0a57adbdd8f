// Stand-in for the base mod: DomainExpansionEntityEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class DomainExpansionEntityEntity extends net.minecraft.world.entity.monster.Monster {
	protected DomainExpansionEntityEntity() {
	}

	public DomainExpansionEntityEntity(net.minecraft.world.entity.EntityType<DomainExpansionEntityEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
