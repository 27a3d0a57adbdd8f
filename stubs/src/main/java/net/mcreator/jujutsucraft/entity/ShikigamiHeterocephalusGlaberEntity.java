// Stand-in for the base mod: ShikigamiHeterocephalusGlaberEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ShikigamiHeterocephalusGlaberEntity extends net.minecraft.world.entity.monster.Monster {
	protected ShikigamiHeterocephalusGlaberEntity() {
	}

	public ShikigamiHeterocephalusGlaberEntity(net.minecraft.world.entity.EntityType<ShikigamiHeterocephalusGlaberEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
