package com.fensafen.jujutsucraftaddon.common.cutscene;

/**
 * Curve shapes for cutscene keyframe interpolation.
 *
 * <p>Curves are evaluated on a normalized {@code t} in {@code [0, 1]} between two
 * keyframes. Kept free of any Minecraft types.
 */
public final class Easing {

  /**
   * Static helpers only; no instances.
   */
  private Easing() {}

  /** Interpolation curve applied to the segment that starts at a keyframe. */
  public enum Kind {
    /** Constant-velocity glide */
    LINEAR,
    /** Ease in and out; the camera starts and stops softly */
    IN_OUT_SINE,
    /** Accelerate into the end point */
    IN_CUBIC,
    /** Settle into the end point */
    OUT_CUBIC,
    /** Stay on the previous value until the very end, then jump */
    HOLD,
  }

  /** Maps linear progress {@code t} in {@code [0, 1]} to eased progress in {@code [0, 1]}. */
  public static double apply(Kind kind, double progress) {
    // Clamping first keeps every curve's input in [0, 1].
    double t = clamp01(progress);
    // Switching on a null kind throws NullPointerException.
    switch (kind) {
      case LINEAR:
        return t;
      case IN_OUT_SINE:
        // At t 0.5 this gives 0.5; the slope is zero at both ends.
        return 0.5 * (1.0 - Math.cos(Math.PI * t));
      case IN_CUBIC:
        return t * t * t;
      case OUT_CUBIC:
        // At t 0.5 this gives 1 - 0.125 = 0.875.
        return 1.0 - Math.pow(1.0 - t, 3);
      case HOLD:
        // sampleCamera never passes raw 1 inside a segment, so the value jumps only when time
        // reaches the next key.
        return t >= 1.0 ? 1.0 : 0.0;
      default:
        // Reached only for a constant with no case here.
        throw new IncompatibleClassChangeError();
    }
  }

  public static double clamp01(double value) {
    // Math.max and Math.min pass NaN through, so NaN is mapped to 0 explicitly.
    return Double.isNaN(value) ? 0.0 : Math.max(0.0, Math.min(1.0, value));
  }

  public static double lerp(double from, double to, double t) {
    // Not clamped; t outside [0, 1] extrapolates.
    return from + (to - from) * t;
  }

  /**
   * Interpolates two angles in degrees along the shortest arc.
   *
   * <p>Yaw going from 350 to 10 by way of 180 takes the long way round;
   * going the short way (through 0) is what is meant.
   */
  public static double lerpDegrees(double from, double to, double t) {
    double diff = wrapDegrees(to - from);
    return from + diff * t;
  }

  /** Normalizes an angle delta into {@code (-180, 180]}. */
  public static double wrapDegrees(double degrees) {
    // Java % keeps the dividend's sign: -540 % 360 = -180, which the second check turns into 180.
    // 190 becomes -170.
    double wrapped = degrees % 360.0;
    if (wrapped > 180.0) {
      wrapped -= 360.0;
    }
    // Maps -180 onto 180 so both headings give one value.
    if (wrapped <= -180.0) {
      wrapped += 360.0;
    }
    return wrapped;
  }

  /**
   * Catmull-Rom spline sample.
   *
   * <p>The curve passes <em>through</em> every keyframe. {@code t} runs from
   * {@code p1} (at 0) to {@code p2} (at 1); {@code p0}/{@code p3} are the
   * neighbouring points that shape the tangents.
   */
  public static double catmullRom(double p0, double p1, double p2, double p3, double t) {
    double t2 = t * t;
    double t3 = t2 * t;
    // Can overshoot the p1..p2 range. For 0, 10, 20, 30 at t 0.5 it gives 15.
    return 0.5
        * (2.0 * p1
            + (-p0 + p2) * t
            + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
            + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t3);
  }

  /** Self-check: {@code java -ea -cp …classes com.fensafen.jujutsucraftaddon.common.cutscene.Easing}. */
  public static void main(String[] args) {
    boolean assertionsEnabled = false;
    assert assertionsEnabled = true;
    if (!assertionsEnabled) {
      throw new IllegalStateException("Easing self-check needs assertions enabled; run with -ea.");
    }
    // Every curve must start at 0, end at 1, and clamp outside [0,1].
    for (Kind kind : Kind.values()) {
      assert apply(kind, 0.0) == 0.0 : kind + " must start at 0";
      assert apply(kind, 1.0) == 1.0 : kind + " must end at 1";
      assert apply(kind, -5.0) == 0.0 : kind + " must clamp below 0";
      assert apply(kind, 5.0) == 1.0 : kind + " must clamp above 1";
    }

    // 350 -> 10 must wrap through 0, i.e. the short way, not through 180.
    double midpoint = lerpDegrees(350.0, 10.0, 0.5);
    assert Math.abs(wrapDegrees(midpoint) - 0.0) < 1e-9
        : "Angle interpolation must take the short way around, got " + midpoint;

    // 180 and -180 are the same heading; neither may spin the long way.
    assert Math.abs(wrapDegrees(180.0) - 180.0) < 1e-9 : "180 must stay 180";
    assert Math.abs(wrapDegrees(-180.0) - 180.0) < 1e-9 : "-180 must normalise to 180";

    // Catmull-Rom must pass exactly through its endpoints.
    assert Math.abs(catmullRom(0.0, 10.0, 20.0, 30.0, 0.0) - 10.0) < 1e-9
        : "Curve must pass through p1 at t=0";
    assert Math.abs(catmullRom(0.0, 10.0, 20.0, 30.0, 1.0) - 20.0) < 1e-9
        : "Curve must pass through p2 at t=1";

    // HOLD stays at 0 right up to t 1.
    assert apply(Kind.HOLD, 0.99) == 0.0 : "HOLD must not move before the end";
    System.out.println("Easing self-check passed: clamping, angle wrap, spline endpoints.");
  }
}
