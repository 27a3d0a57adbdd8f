/*
 * Vector utilities for technique aiming. They normalize directions and fall back to a default +Z
 * vector when an input is null or near zero length, so callers never receive a zero vector.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.Objects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Small vector helpers for hotbar techniques.
 */
public final class TechniqueVectorHelper {
	private static final Vec3 DEFAULT_FORWARD = new Vec3(0, 0, 1);

	private TechniqueVectorHelper() {
	}

	public static Vec3 forward(LivingEntity caster) {
		// A null caster yields (0,0,1) rather than throwing.
		return caster == null ? DEFAULT_FORWARD : normalizeOrFallback(caster.m_20154_(), DEFAULT_FORWARD);
	}

	public static double forwardDot(Vec3 forward, Vec3 origin, Entity target) {
		// A missing target returns -1.0, the lowest dot value, so it never passes a "target is in
		// front" check.
		if (target == null)
			return -1.0;
		Vec3 toTarget = target.m_20182_().m_82546_(origin);
		Vec3 safeForward = Objects.requireNonNull(forward);
		// If the target sits on the origin, forward is used as the direction, so the dot product
		// equals forward with itself.
		return normalizeOrFallback(toTarget, safeForward).m_82526_(forward);
	}

	public static Vec3 direction(Vec3 origin, Vec3 target, Vec3 fallback) {
		Vec3 diff = target.m_82546_(origin);
		// Throws at once when fallback is null, unlike normalizeOrFallback, which tolerates null.
		Vec3 safeFallback = Objects.requireNonNull(fallback);
		return normalizeOrFallback(diff, safeFallback);
	}

	public static Vec3 normalizeOrFallback(Vec3 vector, Vec3 fallback) {
		// The 1.0E-6 threshold treats near-zero vectors as having no direction.
		if (vector != null && vector.m_82556_() > 1.0E-6)
			return vector.m_82541_();
		if (fallback != null && fallback.m_82556_() > 1.0E-6)
			return fallback.m_82541_();
		return DEFAULT_FORWARD;
	}

	public static double safeDouble(double value, double fallback) {
		// Guards against NaN or infinite values; for example, 1.0/0.0 becomes the fallback.
		return Double.isNaN(value) || Double.isInfinite(value) ? fallback : value;
	}

	/** Clamp negative input to zero before taking the square root. */
	public static double safeSqrt(double value) {
		// For example, -0.5 gives 0.0 instead of NaN.
		return Math.sqrt(Math.max(0.0, value));
	}
}
