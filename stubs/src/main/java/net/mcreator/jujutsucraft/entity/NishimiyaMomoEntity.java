// Stand-in for the base mod: NishimiyaMomoEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class NishimiyaMomoEntity extends net.minecraft.world.entity.monster.Monster {
	protected NishimiyaMomoEntity() {
	}

	public NishimiyaMomoEntity(net.minecraft.world.entity.EntityType<NishimiyaMomoEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
