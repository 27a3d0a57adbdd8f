// Stand-in for Minecraft: TamableAnimal, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.OwnableEntity {
	protected TamableAnimal() {
	}

	protected TamableAnimal(net.minecraft.world.entity.EntityType<? extends TamableAnimal> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public void m_21828_(net.minecraft.world.entity.player.Player player) {
	}

	public boolean m_21830_(net.minecraft.world.entity.LivingEntity livingEntity) {
		return false;
	}

	public boolean m_21824_() {
		return false;
	}

	private java.util.UUID standInOwner;

	public void m_21816_(java.util.UUID owner) {
		standInOwner = owner;
	}

	@Override
	public java.util.UUID m_21805_() {
		return standInOwner;
	}
}
