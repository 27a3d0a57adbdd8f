// Stand-in for the base mod: NanamiKentoEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class NanamiKentoEntity extends net.minecraft.world.entity.monster.Monster {
	protected NanamiKentoEntity() {
	}

	public NanamiKentoEntity(net.minecraft.world.entity.EntityType<NanamiKentoEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
