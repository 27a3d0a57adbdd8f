// Stand-in for the base mod: ZeninNaoyaCursedSpiritEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ZeninNaoyaCursedSpiritEntity extends net.minecraft.world.entity.monster.Monster {
	protected ZeninNaoyaCursedSpiritEntity() {
	}

	public ZeninNaoyaCursedSpiritEntity(net.minecraft.world.entity.EntityType<ZeninNaoyaCursedSpiritEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
