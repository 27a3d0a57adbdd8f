/*
 * Turns the time relative to a black flash impact into shader mode ids, shader strength, camera
 * falloff, FOV offset and chain-based sizes. Negative ages are the anticipation before impact,
 * then comes the impact sequence (longer for YUTA) and an aftertone fade. A duration factor,
 * clamped to 0.5..2, stretches only the post-impact part. shaderStrength asks shaderMode first, so
 * both agree on when the effect is off.
 */
package com.fensafen.jujutsucraftaddon.vfx;

public final class BlackFlashTiming {

	public static final int ANTICIPATION_TICKS = 6;
	public static final int IMPACT_SEQUENCE_TICKS = 11;
	public static final int YUTA_IMPACT_SEQUENCE_TICKS = 15;
	public static final int AFTERTONE_TICKS = 14;
	public static final int HITSTOP_TICKS = 3;
	public static final int CAMERA_TICKS = 10;
	public static final int ZONE_TICKS = 200;

	private BlackFlashTiming() {
	}

	/**
	 * With factor 1, an ANIME effect runs 25 ticks after impact.
	 */
	public static int shaderMode(BlackFlashStyle style, double impactAge) {
		return shaderMode(style, impactAge, 1.0D);
	}

	public static int shaderMode(BlackFlashStyle style, double impactAge, double durationFactor) {
		double scale = BlackFlashMath.clamp(durationFactor, 0.5D, 2.0D);
		int impactTicks = impactSequenceTicks(style);
		// Only the end is scaled; anticipation always starts 6 ticks before impact.
		if (impactAge < -ANTICIPATION_TICKS || impactAge >= (impactTicks + AFTERTONE_TICKS) * scale) {
			return 0;
		}
		if (impactAge < 0.0D) {
			return 8;
		}
		// Dividing by scale lets the tables below read unscaled ticks; at scale 2, age 9 becomes
		// tick 4.
		int tick = (int) Math.floor(impactAge / scale);
		return switch (style) {
			case YUTA -> tick >= 15 ? 15 : tick <= 1 ? 11 : tick <= 6 ? 12 : tick <= 9 ? 13 : tick <= 12 ? 12 : 14;
			case MANGA -> tick >= 11 ? 7 : tick <= 2 || tick == 10 ? 10 : tick == 6 ? 4 : 7;
			case SHIBUYA -> tick >= 11 ? 6 : tick <= 1 ? 1 : tick <= 4 ? 2 : tick == 5 ? 3 : tick <= 7 ? 4 : tick == 8 ? 3 : 2;
			case ANIME, CLIENT -> tick >= 11 ? 5 : tick <= 1 ? 9 : tick == 5 ? 3 : tick == 8 ? 4 : 5;
		};
	}

	public static double shaderStrength(BlackFlashStyle style, double impactAge, double configuredStrength) {
		return shaderStrength(style, impactAge, configuredStrength, 1.0D);
	}

	public static double shaderStrength(BlackFlashStyle style, double impactAge, double configuredStrength, double durationFactor) {
		double scale = BlackFlashMath.clamp(durationFactor, 0.5D, 2.0D);
		if (shaderMode(style, impactAge, scale) == 0) {
			return 0.0D;
		}
		int impactTicks = impactSequenceTicks(style);
		if (impactAge < 0.0D) {
			// Ramps from 0.28 of configured strength 6 ticks before impact to 0.60 at impact.
			return BlackFlashMath.clamp(configuredStrength * (0.28D + 0.32D * (1.0D + impactAge / ANTICIPATION_TICKS)), 0.0D, 1.0D);
		}
		if (impactAge < impactTicks * scale) {
			return BlackFlashMath.clamp(configuredStrength * 1.0D, 0.0D, 1.0D);
		}
		// Quadratic fade: ANIME at scale 1 and age 18 gives t 0.5, so a quarter of the strength.
		double t = 1.0D - (impactAge - impactTicks * scale) / (AFTERTONE_TICKS * scale);
		return BlackFlashMath.clamp(configuredStrength * (t * t), 0.0D, 1.0D);
	}

	public static double sequenceProgress(double impactAge, double durationFactor) {
		return sequenceProgress(BlackFlashStyle.ANIME, impactAge, durationFactor);
	}

	public static double sequenceProgress(BlackFlashStyle style, double impactAge, double durationFactor) {
		double total = (impactSequenceTicks(style) + AFTERTONE_TICKS) * BlackFlashMath.clamp(durationFactor, 0.5D, 2.0D);
		// Gives 0 before impact and 1 once the scaled total has passed.
		return BlackFlashMath.clamp(impactAge / total, 0.0D, 1.0D);
	}

	public static int impactSequenceTicks(BlackFlashStyle style) {
		return style == BlackFlashStyle.YUTA ? YUTA_IMPACT_SEQUENCE_TICKS : IMPACT_SEQUENCE_TICKS;
	}

	public static int totalTicks(BlackFlashStyle style) {
		return impactSequenceTicks(style) + AFTERTONE_TICKS;
	}

	public static double cameraEnvelope(double impactAge) {
		if (impactAge < 0.0D || impactAge >= CAMERA_TICKS) {
			return 0.0D;
		}
		double t = 1.0D - impactAge / CAMERA_TICKS;
		// Age 5 gives 0.25.
		return t * t;
	}

	public static double fovOffset(double impactAge) {
		if (impactAge < 0.0D || impactAge >= CAMERA_TICKS) {
			return 0.0D;
		}
		if (impactAge < 2.0D) {
			// Narrows by up to 6 over two ticks (age 1 gives -3), then widens from 10 at tick 2,
			// fading to 0 at tick 10.
			return -6.0D * (1.0D - impactAge / 2.0D);
		}
		double t = 1.0D - (impactAge - 2.0D) / 8.0D;
		return 10.0D * t * t;
	}

	public static double chainScale(int chainLevel) {
		// Level is capped at 9: level 1 or lower gives 1.0, level 5 gives 1.36, 9 and above 1.72.
		return 1.0D + 0.09D * Math.max(0, Math.min(9, chainLevel) - 1);
	}

	public static int inkParticleCount(int chainLevel) {
		// Level 3 gives 13; levels below 1 count as 1.
		return Math.min(BlackFlashMath.MAX_INK_PARTICLES_PER_EFFECT, 10 + Math.max(1, chainLevel));
	}
}
