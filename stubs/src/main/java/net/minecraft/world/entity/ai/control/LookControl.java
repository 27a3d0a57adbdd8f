// Stand-in for Minecraft: LookControl, with only what the mod calls.
package net.minecraft.world.entity.ai.control;

public class LookControl {
	protected final net.minecraft.world.entity.Mob f_24937_;
	protected double f_24941_;
	protected double f_24942_;
	protected double f_24943_;

	public LookControl(net.minecraft.world.entity.Mob mob) {
		this.f_24937_ = mob;
	}

	/** setLookAt(Entity, yMax, xMax) */
	public void m_24960_(net.minecraft.world.entity.Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
		m_24950_(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.85F, entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
	}

	/** setLookAt(x, y, z, yMax, xMax) */
	public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
		this.f_24941_ = x;
		this.f_24942_ = y;
		this.f_24943_ = z;
	}
}
