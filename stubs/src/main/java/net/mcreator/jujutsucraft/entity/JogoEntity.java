// Stand-in for the base mod: JogoEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class JogoEntity extends net.minecraft.world.entity.monster.Monster {
	protected JogoEntity() {
	}

	public JogoEntity(net.minecraft.world.entity.EntityType<JogoEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
}
