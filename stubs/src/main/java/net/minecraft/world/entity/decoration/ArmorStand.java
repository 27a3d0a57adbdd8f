// Stand-in for Minecraft: ArmorStand, with only what the mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
	public double xo;

	public double yo;

	public double zo;

	public float yHeadRotO;

	protected ArmorStand() {
	}

	public ArmorStand(net.minecraft.world.entity.EntityType<? extends ArmorStand> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}

	/**
	 * Minecraft's form passes the ARMOR_STAND type on; this one calls the no-argument super.
	 */
	public ArmorStand(net.minecraft.world.level.Level level, double x, double y, double z) {
		m_6034_(x, y, z);
		this.level = level;
	}

	public void setYHeadRot(float yHeadRot) {
		m_5616_(yHeadRot);
	}
}
