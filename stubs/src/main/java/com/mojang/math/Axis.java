// Stand-in for Minecraft: Axis, with only what the mod calls.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
	com.mojang.math.Axis f_252495_ = r -> new org.joml.Quaternionf().rotationX(-r);

	com.mojang.math.Axis f_252529_ = r -> new org.joml.Quaternionf().rotationX(r);

	com.mojang.math.Axis f_252392_ = r -> new org.joml.Quaternionf().rotationY(-r);

	com.mojang.math.Axis f_252436_ = r -> new org.joml.Quaternionf().rotationY(r);

	com.mojang.math.Axis f_252393_ = r -> new org.joml.Quaternionf().rotationZ(-r);

	com.mojang.math.Axis f_252403_ = r -> new org.joml.Quaternionf().rotationZ(r);

	org.joml.Quaternionf m_252961_(float radians);

	default org.joml.Quaternionf m_252977_(float degrees) {
		return m_252961_(degrees * ((float) Math.PI / 180F));
	}

	static com.mojang.math.Axis m_253057_(org.joml.Vector3f axis) {
		return r -> new org.joml.Quaternionf().rotationAxis(r, axis);
	}
}
