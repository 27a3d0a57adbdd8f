// Stand-in for the base mod: ShikigamiPterosaurEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class ShikigamiPterosaurEntity extends net.minecraft.world.entity.monster.Monster {
	protected ShikigamiPterosaurEntity() {
	}

	public ShikigamiPterosaurEntity(net.minecraft.world.entity.EntityType<ShikigamiPterosaurEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
