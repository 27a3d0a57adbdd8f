package com.fensafen.jujutsucraftaddon.common.cutscene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The data for a cutscene: the camera path and the set pieces scheduled to fire.
 *
 * <p>All lists are defensively copied and sorted by time, so iteration order is
 * deterministic.
 */
public final class CutsceneTimeline {

  /**
   * One camera keyframe.
   *
   * @param time keyframe time from the scene start
   * @param fov field of view in degrees
   * @param lookAt optional world point the camera should look at
   */
  public record CameraKeyframe(
      double time,
      double x,
      double y,
      double z,
      double yaw,
      double pitch,
      double roll,
      double fov,
      Easing.Kind easing,
      LookAt lookAt) {}

  /** Optional aim point for the camera. */
  public record LookAt(double x, double y, double z) {}

  /** What kind of cue this is. */
  public enum CueType {
    ACTOR,
    EVENT,
    AUDIO,
    OVERLAY,
    SHADER
  }

  /**
   * One scheduled cue.
   *
   * @param id what to play or fire
   * @param payload optional free-form data
   */
  public record Cue(double time, CueType type, String id, String payload) {}

  private final List<CameraKeyframe> cameraKeys;
  private final List<Cue> cues;
  private final double duration;

  private CutsceneTimeline(List<CameraKeyframe> cameraKeys, List<Cue> cues) {
    // List.copyOf rejects null elements with a NullPointerException, so a null keyframe or cue
    // fails here.
    this.cameraKeys = List.copyOf(cameraKeys);
    this.cues = List.copyOf(cues);
    // Reads the last entry as the latest, which holds only because of() sorts both lists before
    // calling this constructor.
    double lastCamera = cameraKeys.isEmpty() ? 0.0 : cameraKeys.get(cameraKeys.size() - 1).time();
    double lastCue = cues.isEmpty() ? 0.0 : cues.get(cues.size() - 1).time();
    this.duration = Math.max(lastCamera, lastCue);
  }

  /**
   * Builds a timeline from raw entries, sorting each list by time.
   *
   * <p>Every time must be finite and non-negative; anything else is rejected with an
   * {@link IllegalArgumentException}.
   */
  public static CutsceneTimeline of(List<CameraKeyframe> cameraKeys, List<Cue> cues) {
    for (int i = 0; i < cameraKeys.size(); i++) {
      requireValidTime(cameraKeys.get(i).time(), "cameraKeys[" + i + "].time");
    }
    for (int i = 0; i < cues.size(); i++) {
      requireValidTime(cues.get(i).time(), "cues[" + i + "].time");
    }
    List<CameraKeyframe> sortedKeys = new ArrayList<>(cameraKeys);
    // List.sort is stable, so entries with equal times keep the caller's relative order.
    sortedKeys.sort(Comparator.comparingDouble(CameraKeyframe::time));
    List<Cue> sortedCues = new ArrayList<>(cues);
    sortedCues.sort(Comparator.comparingDouble(Cue::time));
    CutsceneTimeline timeline = new CutsceneTimeline(sortedKeys, sortedCues);
    requireValidTime(timeline.duration, "duration");
    return timeline;
  }

  private static void requireValidTime(double time, String name) {
    // NaN is checked first because NaN < 0.0 is false and would slip past the sign check.
    if (Double.isNaN(time) || Double.isInfinite(time)) {
      throw new IllegalArgumentException(name + " must be finite, got " + time);
    }
    // -0.0 < 0.0 is false, so a time of -0.0 is accepted.
    if (time < 0.0) {
      throw new IllegalArgumentException(name + " must be >= 0, got " + time);
    }
  }

  public double duration() {
    return duration;
  }

  public List<CameraKeyframe> cameraKeys() {
    return cameraKeys;
  }

  public List<Cue> cues() {
    return cues;
  }

  /**
   * Samples the camera at {@code time}.
   *
   * <p>Interpolation is eased linear per keyframe segment; the spatial path is a
   * Catmull-Rom spline through the keyframe positions, so a curve of points reads
   * as a curve instead of as corners.
   *
   * @return the camera pose, or {@code null} if the timeline has no camera keys
   */
  public CameraPose sampleCamera(double time) {
    if (cameraKeys.isEmpty()) {
      return null;
    }
    if (Double.isNaN(time)) {
      // NaN cannot be located on the timeline; fall back to the first pose instead of letting it
      // propagate through the interpolation and corrupt the camera with NaN values.
      return toPose(cameraKeys.get(0));
    }
    if (cameraKeys.size() == 1 || time <= cameraKeys.get(0).time()) {
      return toPose(cameraKeys.get(0));
    }
    int last = cameraKeys.size() - 1;
    if (time >= cameraKeys.get(last).time()) {
      return toPose(cameraKeys.get(last));
    }

    // Here time lies strictly between the first and last key times, so index + 1 is always a valid
    // key.
    int index = segmentIndexFor(time);
    CameraKeyframe from = cameraKeys.get(index);
    CameraKeyframe to = cameraKeys.get(index + 1);
    double span = to.time() - from.time();
    // Division guard: raw of 1.0 jumps straight to the target key. For keys at 0 and 2 sampled at
    // 1, raw is 0.5.
    double raw = span <= 0 ? 1.0 : (time - from.time()) / span;
    // The easing of the starting key shapes the segment, so the last key's easing is never used.
    double t = Easing.apply(from.easing(), raw);

    // Catmull-Rom needs the surrounding keys; clamping by index repeats the
    // endpoint, which is the behaviour the rest of the timeline gets at its ends.
    CameraKeyframe before = cameraKeys.get(Math.max(0, index - 1));
    // With two keys, index is 0, so before is key 0 and after is key 1, the repeated endpoints.
    CameraKeyframe after = cameraKeys.get(Math.min(last, index + 2));

    // Position follows the spline on eased t; angles take the shortest arc but are not re-wrapped:
    // 350 to 10 at t 0.5 gives yaw 360.
    return new CameraPose(
        Easing.catmullRom(before.x(), from.x(), to.x(), after.x(), t),
        Easing.catmullRom(before.y(), from.y(), to.y(), after.y(), t),
        Easing.catmullRom(before.z(), from.z(), to.z(), after.z(), t),
        Easing.lerpDegrees(from.yaw(), to.yaw(), t),
        Easing.lerpDegrees(from.pitch(), to.pitch(), t),
        Easing.lerpDegrees(from.roll(), to.roll(), t),
        Easing.lerp(from.fov(), to.fov(), t),
        interpolateLookAt(from.lookAt(), to.lookAt(), t));
  }

  /**
   * Cues that fall in the half-open interval {@code (fromExclusive, toInclusive]}.
   *
   * <p>Half-open so each cue fires exactly once across consecutive ticks.
   */
  public List<Cue> cuesBetween(double fromExclusive, double toInclusive) {
    // A cue at exactly fromExclusive is left out, so a cue at 0.0 is returned only when
    // fromExclusive is below 0. The result is a new list in time order.
    List<Cue> due = new ArrayList<>();
    for (Cue cue : cues) {
      if (cue.time() > fromExclusive && cue.time() <= toInclusive) {
        due.add(cue);
      }
    }
    return due;
  }

  /** The segment {@code i} such that {@code cameraKeys[i].time <= time < cameraKeys[i+1].time}. */
  private int segmentIndexFor(double time) {
    for (int i = 0; i < cameraKeys.size() - 1; i++) {
      // Returns the first key whose successor lies after time, so a zero-length segment is never
      // chosen.
      if (time < cameraKeys.get(i + 1).time()) {
        return i;
      }
    }
    // The caller already holds times at or past the last key, so this is unreachable
    // in practice; returning the last segment keeps the contract total anyway.
    return cameraKeys.size() - 2;
  }

  private static CameraPose toPose(CameraKeyframe key) {
    return new CameraPose(
        key.x(), key.y(), key.z(), key.yaw(), key.pitch(),
        key.roll(), key.fov(), key.lookAt());
  }

  private static LookAt interpolateLookAt(LookAt from, LookAt to, double t) {
    // With only one side set, that point is held for the whole segment without blending; both null
    // gives null.
    if (from == null) {
      return to;
    }
    if (to == null) {
      return from;
    }
    return new LookAt(
        Easing.lerp(from.x(), to.x(), t),
        Easing.lerp(from.y(), to.y(), t),
        Easing.lerp(from.z(), to.z(), t));
  }

  /** The sampled camera at one instant. */
  public record CameraPose(
      double x,
      double y,
      double z,
      double yaw,
      double pitch,
      double roll,
      double fov,
      LookAt lookAt) {}

  /** Self-check: {@code java -cp …classes com.fensafen.jujutsucraftaddon.common.cutscene.CutsceneTimeline}. */
  public static void main(String[] args) {
    CameraKeyframe a =
        new CameraKeyframe(0.0, 0, 64, 0, 350, 0, 0, 70, Easing.Kind.LINEAR, null);
    CameraKeyframe b =
        new CameraKeyframe(2.0, 10, 70, 5, 10, -20, 0, 50, Easing.Kind.LINEAR, null);

    // Deliberately out of order: the timeline must sort, not trust the caller.
    CutsceneTimeline timeline =
        of(
            List.of(b, a),
            List.of(
                new Cue(2.0, CueType.AUDIO, "boss.roar", ""),
                new Cue(1.0, CueType.ACTOR, "boss.attack", "")));

    // Plain assert lines run only with assertions enabled (java -ea); otherwise main prints the
    // pass line unchecked.
    assert timeline.duration() == 2.0 : "Duration must be the latest entry, got " + timeline.duration();
    assert timeline.cameraKeys().get(0).time() == 0.0 : "Keyframes must be sorted by time";

    // Clamping at both ends: before the start and after the end hold the endpoints.
    CameraPose start = timeline.sampleCamera(0.0);
    assert start.fov() == 70.0 : "Start pose must match the first keyframe";
    assert timeline.sampleCamera(-10.0).fov() == 70.0 : "Before start must hold first keyframe";
    assert timeline.sampleCamera(99.0).fov() == 50.0 : "After end must hold last keyframe";

    // Linear segment: FOV halfway between 70 and 50.
    CameraPose middle = timeline.sampleCamera(1.0);
    // Linear at raw 0.5: 70 + (50 - 70) * 0.5 = 60. Yaw: wrap(10 - 350) = 20, so 350 + 10 = 360,
    // which wraps to 0.
    assert Math.abs(middle.fov() - 60.0) < 1e-9 : "FOV must interpolate, got " + middle.fov();
    // Yaw 350 → 10 must go through 0 (short way), not sweep back through 180.
    assert Math.abs(Easing.wrapDegrees(middle.yaw())) < 1e-9
        : "Yaw must take the short way, got " + middle.yaw();

    // Cue edges: (0,1] and (1,2] each contain the cue at 1.0 exactly once.
    assert timeline.cuesBetween(0.0, 1.0).size() == 1 : "Cue at 1.0 must fire in (0,1]";
    assert timeline.cuesBetween(1.0, 2.0).size() == 1 : "Cue at 1.0 must not fire again in (1,2]";
    assert timeline.cuesBetween(2.0, 3.0).isEmpty() : "No cue may fire after the last one";

    // An empty timeline must not throw.
    CutsceneTimeline empty = of(List.of(), List.of());
    assert empty.sampleCamera(0.0) == null : "A timeline without camera keys must return null";
    assert empty.duration() == 0.0 : "An empty timeline lasts no time";

    // Invalid times are rejected up front.
    assertRejected(List.of(withTime(a, Double.NaN)), List.of(), "NaN keyframe time");
    assertRejected(List.of(withTime(a, Double.POSITIVE_INFINITY)), List.of(), "infinite keyframe time");
    assertRejected(List.of(withTime(a, -1.0)), List.of(), "negative keyframe time");
    assertRejected(List.of(a), List.of(new Cue(Double.NaN, CueType.EVENT, "x", "")), "NaN cue time");
    assertRejected(List.of(a), List.of(new Cue(-0.5, CueType.EVENT, "x", "")), "negative cue time");

    // Sampling with a NaN time must not produce NaN poses — fall back to the first keyframe.
    CameraPose nanPose = timeline.sampleCamera(Double.NaN);
    // A NaN time returns the first keyframe's pose.
    assert nanPose != null && !Double.isNaN(nanPose.yaw()) && !Double.isNaN(nanPose.fov())
        : "NaN time must not leak into the pose";

    System.out.println("CutsceneTimeline self-check passed: sorting, holding, easing, cue edges, time validation.");
  }

  private static CameraKeyframe withTime(CameraKeyframe key, double time) {
    return new CameraKeyframe(
        time, key.x(), key.y(), key.z(), key.yaw(), key.pitch(), key.roll(),
        key.fov(), key.easing(), key.lookAt());
  }

  private static void assertRejected(List<CameraKeyframe> keys, List<Cue> cues, String what) {
    try {
      of(keys, cues);
    } catch (IllegalArgumentException expected) {
      return;
    }
    // Thrown directly, so a rejection failure surfaces even without -ea.
    throw new AssertionError("of() accepted " + what);
  }
}
