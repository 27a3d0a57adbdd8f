// Stand-in for Minecraft: Abilities, with only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
	/** invulnerable */
	public boolean f_35934_;
	/** flying */
	public boolean f_35935_;
	/** mayfly */
	public boolean f_35936_;
	/** instabuild */
	public boolean f_35937_;
	private float flyingSpeed = 0.05F;
	private float walkingSpeed = 0.1F;

	public Abilities() {
	}

	/** getFlyingSpeed */
	public float m_35942_() {
		return flyingSpeed;
	}

	/** setFlyingSpeed */
	public void m_35943_(float speed) {
		this.flyingSpeed = speed;
	}

}
