package com.fensafen.jujutsucraftaddon.vfx;

final class FugaFx {

  static final class FugaChargeChoreography {

    public enum Phase {
      IGNITE,
      WINDUP,
      SWEEP,
      BALL_FORM,
      BALL_HOLD,
      STRETCH,
      SPLIT,
      COMPRESS,
      DRAW,
      GROW,
      HOLD
    }

    public record Arm(float pitch, float yaw, float roll, float bend, float pivotX, float pivotY, float pivotZ) {
      /** 未给出肩点时 pivotX 取 NaN，由 {@link #pivotX} 按左右手补默认值。 */
      public Arm(float pitch, float yaw, float roll, float bend) {
        // NaN marks "no pivotX given"; pivotY 2 and pivotZ 0 are the defaults.
        this(pitch, yaw, roll, bend, Float.NaN, 2.0f, 0.0f);
      }
    }

    public record Pose(
        Arm rightArm,
        Arm leftArm,
        float headPitch,
        float headYaw,
        float stanceWeight,
        float torsoYaw,
        float modelDropPixels,
        float stanceYaw) {}

    public record Leg(
        float pitch,
        float yaw,
        float roll,
        float bend,
        float bendDirection,
        float pivotX,
        float pivotY,
        float pivotZ) {}

    public record Stance(float modelDropPixels, Leg rightLeg, Leg leftLeg) {}

    public record Hand(float x, float y, float z) {}

    static final Arm IDLE = new Arm(0f, 0f, 0f, 0f);
    static final Hand DRAW_LEFT = new Hand(0.30f, 1.60f, -0.12f);
    static final Hand DRAW_POLE = new Hand(0.16f, 1.78f, -0.90f);

    /** 蓄力姿态关键帧：手臂方向(模型系单位向量)与躯干 yaw。 */
    record DirectionKey(float tick, V right, V left, float torso) {}

    public static Phase phase(float tick) {
      tick = safeTick(tick);
      if (tick < 10.0f) return Phase.IGNITE;
      if (tick < 24.0f) return Phase.WINDUP;
      if (tick < 36.0f) return Phase.SWEEP;
      if (tick < 92.0f) return Phase.BALL_FORM;
      if (tick < 92.0f) return Phase.BALL_HOLD;
      if (tick < 104.0f) return Phase.STRETCH;
      if (tick < 106.0f) return Phase.SPLIT;
      if (tick < 114.0f) return Phase.COMPRESS;
      if (tick < 130.0f) return Phase.DRAW;
      if (tick < 130.0f) return Phase.GROW;
      return Phase.HOLD;
    }

    public static boolean frontHandIsRight() {
      // Always true.
      return true;
    }

    /** 120 tick 前沿用成形姿态；120→130 tick 过渡到持弓姿态，130 tick 后左手随 holdTick 轻微起伏。 */
    public static Pose pose(float tick) {
      tick = safeTick(tick);
      if (tick <= 120.0f) return formingPose(tick);
      // Smoothstep over 120..130: u is 0 at 120 and 1 at 130.
      float u = smooth(between(tick, 120, 130));
      float hold =
          tick < 130.0f
              ? 0f
              : 0.0015f * (1f - (float) Math.cos(Math.PI * 2.0 * sample(tick).holdTick() / 40.0));
      Arm right = solveBow(drawRight(), bowRightPole(), true);
      Arm left = solveBow(new Hand(DRAW_LEFT.x(), DRAW_LEFT.y() + hold, DRAW_LEFT.z()), DRAW_POLE, false);
      Pose from = formingPose(120.0f);
      Arm aR = transition(from.rightArm(), right, u, true);
      Arm aL = transition(from.leftArm(), left, u, false);
      float torsoYaw = mix(from.torsoYaw(), -85f, u);
      return new Pose(
          aR,
          aL,
          mix(from.headPitch(), 6f, u),
          from.headYaw() * (1f - u),
          0f,
          torsoYaw,
          0f,
          torsoYaw);
    }

    static Pose formingPose(float tick) {
      Pose legacy = legacyFormingPose(tick);
      Pose measured = FugaMeasuredBodyPose.forming(tick, false, legacy);
      // The legacy keyframes are used whenever the measured pose is null.
      return measured == null ? legacy : measured;
    }

    /** 在相邻关键帧之间插值手臂方向与躯干 yaw。 */
    static Pose legacyFormingPose(float tick) {
      int i = 0;
      while (i < DIRECTIONS.length - 2 && tick > DIRECTIONS[i + 1].tick()) i++;
      DirectionKey a = DIRECTIONS[i];
      DirectionKey b = DIRECTIONS[i + 1];
      /** 60→74 段整段线性插值，其余段只在末尾几 tick 内做 ease-out cubic。 */
      boolean contract = a.tick() == 60.0f && b.tick() == 74.0f;
      float width =
          contract
              ? 14f
              : (a.tick() == 96.0f && b.tick() == 100.0f ? 4f : Math.min(3f, b.tick() - a.tick()));
      // Motion happens only in the last `width` ticks before key b. For a 3-tick width ending at
      // 60, t runs 0→1 over 57..60. Past the last key, t clamps to 1 and the final key is held.
      float t = (float) clamp((tick - (b.tick() - width)) / width, 0.0D, 1.0D);
      if (!contract) t = 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
      V right = a.right().times(1.0f - t).plus(b.right().times(t)).unit();
      V left = a.left().times(1.0f - t).plus(b.left().times(t)).unit();
      right = pitchAccent(right, tick, true);
      left = pitchAccent(left, tick, false);
      float drop = 0f;
      float torso = mix(a.torso(), b.torso(), t);
      float headYaw = tick >= 104.0f ? torso * 0.65f : 0f;
      float headPitch = tick >= 104.0f ? torso * 0.20f : 0f;
      return new Pose(
          straightArm(right, true, torso),
          straightArm(left, false, torso),
          headPitch,
          headYaw,
          0f,
          torso,
          drop,
          torso);
    }

    /** 在 38-54 与 60-76 tick 内给手臂方向叠加 ±8° 的正弦俯仰摆动，左右手方向相反；区间两端 2 tick 淡入淡出。 */
    static V pitchAccent(V base, float tick, boolean right) {
      float start;
      float end;
      if (tick >= 38.0F && tick <= 54.0F) {
        start = 38.0F;
        end = 54.0F;
      } else if (tick >= 60.0F && tick <= 76.0F) {
        start = 60.0F;
        end = 76.0F;
      } else {
        return base;
      }

      float envelope =
          Math.min(
              smooth((float) clamp((tick - start) / 2.0F, 0.0D, 1.0D)),
              smooth((float) clamp((end - tick) / 2.0F, 0.0D, 1.0D)));
      // Over a 16-tick window one full sine cycle: at tick 42 (start 38) the right arm is raised
      // 8° and the left lowered 8°.
      double delta =
          Math.toRadians(8.0D)
              * Math.sin(Math.PI * 2.0D * (tick - start) / (end - start))
              * envelope
              * (right ? 1 : -1);
      double horizontal = Math.hypot(base.x(), base.z());
      // Only the elevation changes; the horizontal heading of base is kept.
      double pitch = Math.atan2(base.y(), horizontal) + delta;
      return new V(
              base.x() / horizontal * Math.cos(pitch),
              Math.sin(pitch),
              base.z() / horizontal * Math.cos(pitch))
          .unit();
    }

    /** 由手臂方向求直臂旋转，并把 pivot 放到使肩顶落在随躯干旋转后的肩点上。 */
    static Arm straightArm(V axis, boolean right, float torso) {
      // The model arm hangs along -Y, so local Y points opposite the arm direction. X is world X
      // with its Y component removed.
      V y = new V(-axis.x(), -axis.y(), -axis.z()).unit();
      V x = new V(1.0D, 0.0D, 0.0D).minus(y.times(y.x())).unit();
      V z = x.cross(y).unit();
      Arm angles = axes(x, y, z, 0.0f, 0.0f, 0.0f, 0.0f);
      double torsoYaw = Math.toRadians(torso);
      double horizontal = 2.0D * Math.sqrt(Math.max(0.0D, 1.0D - axis.x() * axis.x()));
      // horizontal lies in [0, 2], so this gives 3.95..5.35. A level arm, with axis.x = 0, reaches
      // 5.35 and is cut to 4.90 below.
      double visibleShoulder = right ? 3.95D + horizontal * 0.7D : 3.95D + horizontal * 0.7D;
      if (axis.y() > 0.5D && (right ? axis.x() : -axis.x()) > 0.30D) {
        visibleShoulder = 3.85D;
      }
      visibleShoulder = Math.min(4.90D, visibleShoulder);
      double localX = (right ? -1.0D : 1.0D) * visibleShoulder;
      V shoulder = new V(localX * Math.cos(torsoYaw), 0.45D, -localX * Math.sin(torsoYaw));
      // The shoulder top sits at local (∓1, -2, 0) from the pivot, the same point top() uses.
      // Subtracting it places the top on the rotated shoulder point.
      V localPivotToShoulder = x.times(right ? -1.0D : 1.0D).minus(y.times(2.0D));
      V pivot = shoulder.minus(localPivotToShoulder);
      return new Arm(
          angles.pitch(),
          angles.yaw(),
          angles.roll(),
          0f,
          (float) pivot.x(),
          (float) pivot.y(),
          (float) pivot.z());
    }

    /** 以躯干转到 -85° 时的肩点为根，求持弓姿态的手臂。 */
    static Arm solveBow(Hand hand, Hand pole, boolean right) {
      Arm stable = positionedArm(IDLE, right, -85f, 0f);
      return solveAt(hand, pole, stable.pivotX(), stable.pivotY(), stable.pivotZ(), right);
    }

    /** 旋转用 rotateBlend 混合，肩顶位置线性插值，再由混合后的旋转反推 pivot。 */
    static Arm transition(Arm prev, Arm next, float progress, boolean right) {
      // Returns an input unchanged at either end, pivots included.
      if (progress <= 0f) return prev;
      if (progress >= 1f) return next;
      // Rotation is blended, but the shoulder top is interpolated linearly and the pivot
      // recomputed, so the shoulder does not drift during the blend.
      Arm angles = FugaReleasePlan.rotateBlend(prev, next, progress);
      V prevTop = top(prev, right);
      V nextTop = top(next, right);
      V top = prevTop.times(1.0F - progress).plus(nextTop.times(progress));
      V localUp = rotated(angles, new V(0.0D, 1.0D, 0.0D));
      V localX = rotated(angles, new V(1.0D, 0.0D, 0.0D));
      V localPivotToShoulder = localX.times(right ? -1.0D : 1.0D).minus(localUp.times(2.0D));
      V pivot = top.minus(localPivotToShoulder);
      return new Arm(angles.pitch(), angles.yaw(), angles.roll(), angles.bend(), (float) pivot.x(), (float) pivot.y(), (float) pivot.z());
    }

    static V top(Arm arm, boolean right) {
      return rotated(arm, new V(right ? -1.0D : 1.0D, -2.0D, 0.0D)).plus(new V(arm.pivotX(), arm.pivotY(), arm.pivotZ()));
    }

    static V rotated(Arm arm, V local) {
      double x = Math.toRadians(arm.pitch());
      double y = Math.toRadians(arm.yaw());
      double z = Math.toRadians(arm.roll());
      // Rotates about X by pitch, then Y by yaw, then Z by roll; axes() and solveAt extract angles
      // in this same order.
      double y1 = local.y() * Math.cos(x) - local.z() * Math.sin(x);
      double z1 = local.y() * Math.sin(x) + local.z() * Math.cos(x);
      double x2 = local.x() * Math.cos(y) + z1 * Math.sin(y);
      z1 = -local.x() * Math.sin(y) + z1 * Math.cos(y);
      return new V(x2 * Math.cos(z) - y1 * Math.sin(z), x2 * Math.sin(z) + y1 * Math.cos(z), z1);
    }

    static Arm axes(V x, V y, V z, float bend, float pivotX, float pivotY, float pivotZ) {
      double yaw = Math.asin(clamp(-x.z(), -1.0D, 1.0D));
      double pitch;
      double roll;
      // Gimbal lock when yaw is ±90°: roll is fixed at 0 and the whole rotation goes into pitch.
      if (Math.abs(Math.cos(yaw)) < 0.000001D) {
        pitch = Math.atan2(Math.copySign(1.0D, yaw) * y.x(), y.y());
        roll = 0.0D;
      } else {
        pitch = Math.atan2(y.z(), z.z());
        roll = Math.atan2(x.y(), x.x());
      }
      return new Arm(deg(pitch), deg(yaw), deg(roll), bend, pivotX, pivotY, pivotZ);
    }

    public static Stance stance(float weight) {
      return stance(weight, 0f);
    }

    public static Stance stance(float weight, float torsoYaw) {
      double yaw = Math.toRadians(torsoYaw);
      double sideDistance = 1.90D;
      // Each leg sits 1.90 px off centre, rotated by the torso yaw; at yaw 0 the right leg is at x
      // -1.90, z 0.
      float right = (float) (sideDistance * Math.cos(yaw));
      float left = (float) (sideDistance * Math.sin(yaw));
      return new Stance(
          0f,
          new Leg(
              0f, torsoYaw, 0f, 0f, 0f,
              -right, 12f, left),
          new Leg(
              0f, torsoYaw, 0f, 0f, 0f,
              right, 12f, -left));
    }

    static Hand drawRight() {
      Hand shoulder = shoulder(true, -85f);
      // 0.05859375 is one model pixel in world units (0.9375/16). The hand is 1 px inward and 10
      // px, the full 4+6 arm length, along z from the shoulder.
      return new Hand(shoulder.x() - 0.05859375f, shoulder.y(), shoulder.z() + 0.5859375f);
    }

    static Hand bowRightPole() {
      Hand shoulder = shoulder(true, -85f);
      // World units, not pixels: 0.25 below and 0.30 along z from the shoulder.
      return new Hand(shoulder.x(), shoulder.y() - 0.25f, shoulder.z() + 0.30f);
    }

    public static Hand hand(Arm arm, boolean current) {
      return point(arm, current, true);
    }

    public static Hand elbow(Arm arm, boolean current) {
      return point(arm, current, false);
    }

    /** 上臂 4 px、前臂 6 px；结果从模型像素换算到世界坐标(0.9375 倍缩放)。 */
    static Hand point(Arm arm, boolean current, boolean wrist) {
      double bend = wrist ? Math.toRadians(arm.bend()) : 0.0D;
      double pitch = Math.toRadians(arm.pitch());
      double yaw = Math.toRadians(arm.yaw());
      double x = current ? -1.0D : 1.0D;
      // Model pixels: the elbow is 4 px from the pivot, and the wrist a further 6 px bent by
      // arm.bend().
      double y = wrist ? 4.0D + 6.0D * Math.cos(bend) : 4.0D;
      double z = wrist ? -6.0D * Math.sin(bend) : 0.0D;
      double yRoll = y * Math.cos(pitch) - z * Math.sin(pitch);
      double zRoll = y * Math.sin(pitch) + z * Math.cos(pitch);
      double xYaw = x * Math.cos(yaw) + zRoll * Math.sin(yaw);
      zRoll = -x * Math.sin(yaw) + zRoll * Math.cos(yaw);
      double roll = Math.toRadians(arm.roll());
      double xTwist = xYaw * Math.cos(roll) - yRoll * Math.sin(roll);
      double yTwist = xYaw * Math.sin(roll) + yRoll * Math.cos(roll);
      float pivot = pivotX(arm, current);
      return new Hand(
          (float) ((pivot + xTwist) * 0.05859375D),
          (float) ((1.501D - (arm.pivotY() + yTwist) / 16.0D) * 0.9375D),
          (float) (-(arm.pivotZ() + zRoll) * 0.05859375D));
    }

    public static float pivotX(Arm arm, boolean current) {
      // A NaN pivotX, as left by the four-argument Arm constructor, means the default shoulder at
      // -5 for the current side and 5 otherwise.
      return Float.isNaN(arm.pivotX()) ? (current ? -5 : 5) : arm.pivotX();
    }

    public static Arm aimedArm(Arm base, boolean current, float yawDegrees, float pitchDegrees, float weight) {
      return aimedArm(base, current, yawDegrees, pitchDegrees, weight, current);
    }

    /** 把手与肘绕视线转动 yaw/pitch，再以转动后的肩点重新求 IK。 */
    public static Arm aimedArm(
        Arm base, boolean current, float yawDegrees, float pitchDegrees, float weight, boolean frontKey) {
      if (weight <= 0f || Math.abs(yawDegrees) + Math.abs(pitchDegrees) < 0.00001f) return base;
      Hand target = hand(base, current);
      Hand hint = elbow(base, current);
      Hand shoulder = pivotWorld(base, current);
      if (current || Math.abs(base.bend()) < 1.0f) {
        Hand plane = armPlane(base);
        /** 沿手臂平面法线推开肘提示点；左手随弯曲程度减弱。 */
        float stabilise = current ? 1.0f : 1.0f - smooth((float) clamp(Math.abs(base.bend()), 0.0D, 1.0D));
        hint = new Hand(hint.x() + 0.10f * stabilise * plane.x(),
            hint.y() + 0.10f * stabilise * plane.y(),
            hint.z() + 0.10f * stabilise * plane.z());
      }
      /* 头部转动中心 (0, 1.4071876, 0)。 */
      float eyePivotY = 1.4071876f;
      Hand bodyCenter = new Hand(0f, eyePivotY, 0f);
      // The shoulder turns only by yaw, so its height is unchanged and base.pivotY() can be reused
      // in solveAt.
      Hand aimedShoulder = rotateView(shoulder, bodyCenter, yawDegrees * weight, 0f);
      Hand ray = current ? shoulder : bodyCenter;
      target = rotateView(target, ray, yawDegrees * weight, pitchDegrees * weight);
      // For the non-current arm the hint pitch is zero at weight 0 and at weight 1, and peaks at
      // weight 0.5. Pitch 40 at weight 0.5 gives -5°.
      float hintPitch = current ? pitchDegrees * weight : -pitchDegrees * weight * 0.5f * (1f - weight);
      hint = rotateView(hint, shoulder, yawDegrees * weight, hintPitch);
      // Only the current arm's target follows the shoulder's move. The other hand stays where it
      // was rotated about the head pivot.
      if (current) target = shift(target, shoulder, aimedShoulder);
      hint = shift(hint, shoulder, aimedShoulder);
      return solveAt(
          target,
          hint,
          aimedShoulder.x() / 0.05859375f,
          base.pivotY(),
          -aimedShoulder.z() / 0.05859375f,
          current);
    }

    static Hand armPlane(Arm arm) {
      double pitch = Math.toRadians(arm.pitch());
      double yaw = Math.toRadians(arm.yaw());
      double roll = Math.toRadians(arm.roll());
      double sh_x = Math.cos(pitch) * Math.sin(yaw);
      double sh_y = -Math.sin(pitch);
      double sh_z = Math.cos(pitch) * Math.cos(yaw);
      return new Hand(
          (float) (sh_x * Math.cos(roll) - sh_y * Math.sin(roll)),
          (float) (-sh_x * Math.sin(roll) - sh_y * Math.cos(roll)),
          (float) (-sh_z));
    }

    static Hand shift(Hand value, Hand from, Hand to) {
      return new Hand(
          value.x() + to.x() - from.x(), value.y() + to.y() - from.y(), value.z() + to.z() - from.z());
    }

    static Hand rotateView(Hand value, Hand center, float yaw, float pitch) {
      double dx = value.x() - center.x();
      double dy = value.y() - center.y();
      double dz = value.z() - center.z();
      double pitchRadians = Math.toRadians(pitch);
      double cos = Math.toRadians(-yaw);
      double y = dy * Math.cos(pitchRadians) - dz * Math.sin(pitchRadians);
      double z = dy * Math.sin(pitchRadians) + dz * Math.cos(pitchRadians);
      return new Hand(
          (float) (center.x() + dx * Math.cos(cos) + z * Math.sin(cos)),
          (float) (center.y() + y),
          (float) (center.z() - dx * Math.sin(cos) + z * Math.cos(cos)));
    }

    static Hand shoulder(boolean current, float bodyYaw) {
      return pivotWorld(positionedArm(IDLE, current, bodyYaw, 0f), current);
    }

    static Hand pivotWorld(Arm arm, boolean current) {
      return new Hand(
          pivotX(arm, current) * 0.05859375f,
          (1.501f - arm.pivotY() / 16f) * 0.9375f,
          -arm.pivotZ() * 0.05859375f);
    }

    static float mix(float a, float b, float t) {
      return a + (b - a) * t;
    }

    /** 躯干越接近 -85°，肩点越向后、向上收。 */
    public static Arm positionedArm(Arm base, boolean current, float torsoYaw, float yOffset) {
      // Alignment reaches 1 at |torsoYaw| ≥ 85. There the right pivot sits at local z -1.40, y
      // 0.15, and the left at z -1.80, y -0.55.
      float alignment = smooth((float) clamp(Math.abs(torsoYaw) / Math.abs(-85.0f), 0.0, 1.0));
      double torsoRadians = Math.toRadians(torsoYaw);
      double local_x = current ? -3.85D : 3.85D;
      double local_z = -(current ? 1.40D : 1.80D) * alignment;
      return new Arm(
          base.pitch(),
          base.yaw(),
          base.roll(),
          base.bend(),
          (float) (local_x * Math.cos(torsoRadians) + local_z * Math.sin(torsoRadians)),
          2f + yOffset - (current ? 1.85f : 2.55f) * alignment,
          (float) (-local_x * Math.sin(torsoRadians) + local_z * Math.cos(torsoRadians)));
    }

    /** 两段 IK：上臂 4 px、前臂 6 px，肘位置朝 elbowHint 一侧。 */
    static Arm solveAt(Hand target, Hand elbowHint, float pivotX, float pivotY, float pivotZ, boolean current) {
      if (Float.isNaN(pivotX)) pivotX = current ? -5f : 5f;
      Hand shoulder =
          new Hand(pivotX * 0.05859375f, (1.501f - pivotY / 16f) * 0.9375f, -pivotZ * 0.05859375f);
      V targetDir = modelDelta(target, shoulder);
      double reach = targetDir.length();
      // √5 and √101 are (6-4)² + 1 and (6+4)² + 1: the segment limits plus the 1 px lateral offset
      // removed below.
      double minimum = Math.sqrt(5.000001D);
      double maximum = Math.sqrt(101.0D);
      reach = clamp(reach, minimum, maximum);
      V xAxis = targetDir.unit();
      targetDir = xAxis.times(reach);
      V sideHint = modelDelta(elbowHint, shoulder);
      V yAxis = sideHint.minus(xAxis.times(sideHint.dot(xAxis)));
      if (yAxis.length() < 0.0000001D) yAxis = new V(0.0D, 1.0D, 0.0D).minus(xAxis.times(xAxis.y()));
      if (yAxis.length() < 0.0000001D) yAxis = new V(1.0D, 0.0D, 0.0D);
      yAxis = yAxis.unit();

      /** 手臂中心线距 pivot 横向 1 px：先求手臂的侧向法线，再把目标沿法线移回中心线。 */
      double side = current ? -1.0D : 1.0D;
      // The clamp above keeps |sideCos| at most 1/√5, so the square root below never sees a
      // negative value.
      double sideCos = side / reach;
      double sideSin = Math.sqrt(1.0D - sideCos * sideCos);
      V fallbackSide = xAxis.cross(yAxis).times(sideSin).plus(xAxis.times(sideCos)).unit();
      // The fallback side has component side/reach along the target, so removing one pixel of it
      // leaves reach² - 1. The clamp of reach² to [5, 101] therefore yields a reach in [2, 10],
      // exactly the range the two segments can span.
      targetDir = targetDir.minus(fallbackSide.times(side));
      reach = targetDir.length();
      xAxis = targetDir.unit();
      yAxis = fallbackSide.cross(xAxis).unit();
      // Law of cosines for a 4 px upper arm and 6 px forearm: b is the elbow's distance along the
      // target axis. Reach 10 gives b = 4 and h = 0, a straight arm; reach 2 gives b = -4 and h =
      // 0, fully folded.
      double b = (reach * reach - 20D) / (2D * reach);
      double h = Math.sqrt(Math.max(0D, 16D - b * b));
      V toward = xAxis.times(b).plus(yAxis.times(h));
      V upper = toward.times(0.25D).unit();
      V lower = targetDir.minus(toward).times(1D / 6D).unit();
      double cos = clamp(upper.dot(lower), -1D, 1D);
      double bend = Math.acos(cos);
      V x = fallbackSide;
      V y = upper;
      V z = x.cross(y).unit();
      double pitch;
      double yaw = Math.asin(clamp(-x.z(), -1.0D, 1.0D));
      double roll;
      if (Math.abs(Math.cos(yaw)) < 0.000001D) {
        pitch = Math.atan2(Math.copySign(1.0D, yaw) * y.x(), y.y());
        roll = 0.0D;
      } else {
        pitch = Math.atan2(y.z(), z.z());
        roll = Math.atan2(x.y(), x.x());
      }
      return new Arm(deg(pitch), deg(yaw), deg(roll), deg(bend), pivotX, pivotY, pivotZ);
    }

    static V modelDelta(Hand world, Hand shoulder) {
      return new V(
          (world.x() - shoulder.x()) / 0.05859375f,
          (shoulder.y() - world.y()) / 0.05859375f,
          -(world.z() - shoulder.z()) / 0.05859375f);
    }

    record V(double x, double y, double z) {
      V plus(V other) {
        return new V(x + other.x(), y + other.y(), z + other.z());
      }

      V minus(V other) {
        return new V(x - other.x(), y - other.y(), z - other.z());
      }

      V times(double s) {
        return new V(x * s, y * s, z * s);
      }

      double dot(V other) {
        return x * other.x() + y * other.y() + z * other.z();
      }

      V cross(V other) {
        return new V(
            y * other.z() - z * other.y(),
            z * other.x() - x * other.z(),
            x * other.y() - y * other.x());
      }

      double length() {
        return Math.sqrt(dot(this));
      }

      V unit() {
        // The floor keeps a zero vector from dividing by zero; it stays zero.
        return times(1.0D / Math.max(0.000000000001D, length()));
      }
    }

    static float deg(double radians) {
      return (float) Math.toDegrees(radians);
    }

    /** 在两组等价欧拉角中取与上一帧最接近的一组，避免角度跳变。 */
    public static Arm continuous(Arm previous, Arm current) {
      if (previous == null) return current;
      Arm direct = nearest(previous, current, current.pitch(), current.yaw(), current.roll());
      // The Euler triple (p, y, r) gives the same rotation as (p+180, 180-y, r+180). Keeping
      // whichever is closer to the previous frame stops visible flips.
      Arm flipped = nearest(previous, current, current.pitch() + 180f, 180f - current.yaw(), current.roll() + 180f);
      return difference(previous, direct) <= difference(previous, flipped) ? direct : flipped;
    }

    static Arm nearest(Arm previous, Arm current, float pitch, float yaw, float roll) {
      return new Arm(
          angle(previous.pitch(), pitch, 1f),
          angle(previous.yaw(), yaw, 1f),
          angle(previous.roll(), roll, 1f),
          current.bend(),
          current.pivotX(),
          current.pivotY(),
          current.pivotZ());
    }

    static float difference(Arm a, Arm b) {
      float pitch = a.pitch() - b.pitch();
      float yaw = a.yaw() - b.yaw();
      float roll = a.roll() - b.roll();
      return pitch * pitch + yaw * yaw + roll * roll;
    }

    static float angle(float from, float to, float t) {
      // Wraps the step into [-180, 180). From 170 to -170 gives delta 20, so the result is 190,
      // not -170.
      float delta = ((to - from + 540f) % 360f) - 180f;
      return from + delta * t;
    }

    static float between(float tick, int start, int end) {
      return (float) clamp((tick - start) / (float) (end - start), 0.0D, 1.0D);
    }

    static float smooth(float value) {
      return value * value * (3.0f - 2.0f * value);
    }

    static double clamp(double value, double minimum, double maximum) {
      return Math.max(minimum, Math.min(maximum, value));
    }

    static float safeTick(float value) {
      // NaN or infinite ticks become 0, and negative ticks clamp to 0.
      return Float.isFinite(value) ? Math.max(0.0f, value) : 0.0f;
    }
  }
}
