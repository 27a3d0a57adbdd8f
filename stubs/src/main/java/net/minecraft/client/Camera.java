// Stand-in for Minecraft: Camera, with only what the mod calls.
package net.minecraft.client;

/**
 * Camera frozen at its defaults: origin, zero angles, unit axes, no entity; Minecraft's is re-set
 * every frame.
 */
public class Camera {
	private net.minecraft.world.phys.Vec3 position = net.minecraft.world.phys.Vec3.f_82478_;
	private net.minecraft.world.entity.Entity entity;
	private float xRot;
	private float yRot;
	private boolean detached;
	private final org.joml.Quaternionf rotation = new org.joml.Quaternionf();
	private final org.joml.Vector3f forwards = new org.joml.Vector3f(0.0F, 0.0F, 1.0F);
	private final org.joml.Vector3f up = new org.joml.Vector3f(0.0F, 1.0F, 0.0F);
	private final org.joml.Vector3f left = new org.joml.Vector3f(1.0F, 0.0F, 0.0F);

	public Camera() {
	}

	public net.minecraft.world.phys.Vec3 m_90583_() {
		return position;
	}

	public net.minecraft.world.phys.Vec3 getPosition() {
		return m_90583_();
	}

	public float m_90590_() {
		return yRot;
	}

	public float m_90589_() {
		return xRot;
	}

	public boolean m_90593_() {
		return detached;
	}

	public net.minecraft.world.entity.Entity m_90592_() {
		return entity;
	}

	public org.joml.Quaternionf m_253121_() {
		return rotation;
	}

	public org.joml.Vector3f m_252775_() {
		return forwards;
	}

	public org.joml.Vector3f m_253028_() {
		return up;
	}

	public org.joml.Vector3f m_253058_() {
		return left;
	}
}
