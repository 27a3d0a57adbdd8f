/*
 * Draws blood ribbons as flat, crossed, double-sided quads written straight into a VertexConsumer,
 * with every geometry call routed through one shared ModuleYujiRibbonGuard. The static begin, end,
 * path, writer and streams* methods only forward values to that guard, so whatever one caller sets
 * is seen by every later segment call. Each drawing method first asks the guard through segment()
 * whether to draw, then passes its widths through width(). After that it builds a frame around the
 * start-to-end axis and emits vertices through GUARD.vertex. Banded blood strips, dryness-tinted
 * needle strips and single drop quads share the same frame maths.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ModuleYujiBloodRibbonRenderer {
  private ModuleYujiBloodRibbonRenderer() {
  }

  /**
   * The single guard behind every static method in this class, so its state is shared by all
   * ribbons drawn through here.
   */
  private static final ModuleYujiRibbonGuard GUARD = new ModuleYujiRibbonGuard();

  public static void begin(Entity source, int segments, int cap) {
    GUARD.begin(source, segments, cap);
  }

  public static void end() {
    GUARD.end();
  }

  public static void path(int centers, double length) {
    GUARD.path(centers, length);
  }

  public static void writer(String form) {
    GUARD.writer(form);
  }

  /**
   * Returns the guard's verdict for the whole segment; each drawing method below returns without
   * emitting anything when this is false.
   */
  public static boolean segment(
      double startX,
      double startY,
      double startZ,
      double endX,
      double endY,
      double endZ,
      float startWidth,
      float endWidth,
      float startAlpha,
      float endAlpha) {
    return GUARD.segment(
        startX,
        startY,
        startZ,
        endX,
        endY,
        endZ,
        startWidth,
        endWidth,
        startAlpha,
        endAlpha);
  }

  /**
   * The drawing methods replace the caller's widths with the value returned here, and only after
   * segment() has accepted them.
   */
  public static float width(float value) {
    return GUARD.width(value);
  }

  public static void streamsDistance(double value) {
    GUARD.streamsDistance(value);
  }

  public static void streamsBodyWidth(double width) {
    GUARD.streamsBodyWidth(width);
  }

  // Shared blood ribbon colours and band layout.
  private static final float[] BLOOD_WINE = { 0.38431373F, 0.043137256F, 0.1254902F };
  private static final float[] BLOOD_CARMINE = { 0.7254902F, 0.08627451F, 0.21176471F };
  /**
   * Four edges give three bands across the width, [-1,-0.84], [-0.84,0.84] and [0.84,1]; band 1
   * (the wide middle) takes BLOOD_WINE and the two thin outer bands take BLOOD_CARMINE.
   */
  private static final double[] BLOOD_BAND_EDGES = { -1.0, -0.84, 0.84, 1.0 };

  /**
   * Lays the three colour bands on two planes a quarter turn apart, each rotated about the axis by
   * a twist interpolated from startTwist to endTwist. The guard sees the segment before the twists
   * are checked, so a non-finite twist still reaches segment() but draws nothing.
   */
  public static void bloodSegment(VertexConsumer consumer, PoseStack pose, Vec3 start, Vec3 end, float startWidth, float endWidth, float startAlpha, float endAlpha, double startTwist, double endTwist) {
    if (!segment(
        start.f_82479_,
        start.f_82480_,
        start.f_82481_,
        end.f_82479_,
        end.f_82480_,
        end.f_82481_,
        startWidth,
        endWidth,
        startAlpha,
        endAlpha)
        || !Double.isFinite(startTwist)
        || !Double.isFinite(endTwist)) {
      return;
    }
    startWidth = width(startWidth);
    endWidth = width(endWidth);
    // Stops when the endpoints nearly coincide, because the axis normalised below would have no
    // usable direction.
    if (start.m_82557_(end) < 1.0e-10) {
      return;
    }

    Vec3 axis = end.m_82546_(start).m_82541_();
    Vec3 side = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
    // If the first cross product is near zero, the axis is close to the first reference vector, so
    // a second reference is crossed instead to keep side non-zero.
    if (side.m_82556_() < 1.0e-8) {
      side = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
    }
    side = side.m_82541_();
    Vec3 up = axis.m_82537_(side).m_82541_();

    for (int i = 0; i < 2; i++) {
      // The second pass is offset by PI/2, so the two planes form a cross instead of one flat
      // strip.
      double twistStart = startTwist + i * Math.PI / 2.0;
      double twistEnd = endTwist + i * Math.PI / 2.0;
      Vec3 baseStart = side.m_82490_(Math.cos(twistStart)).m_82549_(up.m_82490_(Math.sin(twistStart)));
      Vec3 baseEnd = side.m_82490_(Math.cos(twistEnd)).m_82549_(up.m_82490_(Math.sin(twistEnd)));
      // Shade runs from 0.72 when |cos| is 0 up to 1.0 when |cos| is 1. For a twist of 0, plane 0
      // gets 1.0 and plane 1 (cos(PI/2) = 0) gets 0.72.
      float shadeStart = (float) (0.72 + 0.28 * Math.abs(Math.cos(twistStart)));
      float shadeEnd = (float) (0.72 + 0.28 * Math.abs(Math.cos(twistEnd)));
      for (int band = 0; band < 3; band++) {
        // Corners run start-lower, end-lower, end-upper, start-upper, so indices 0 and 3 always
        // sit at the start of the segment.
        Vec3[] quad = {
            start.m_82549_(baseStart.m_82490_(startWidth * BLOOD_BAND_EDGES[band])),
            end.m_82549_(baseEnd.m_82490_(endWidth * BLOOD_BAND_EDGES[band])),
            end.m_82549_(baseEnd.m_82490_(endWidth * BLOOD_BAND_EDGES[band + 1])),
            start.m_82549_(baseStart.m_82490_(startWidth * BLOOD_BAND_EDGES[band + 1]))
        };
        float[] color = band == 1 ? BLOOD_WINE : BLOOD_CARMINE;
        for (int face = 0; face < 2; face++) {
          for (int vertex = 0; vertex < 4; vertex++) {
            // Face 1 walks the same four corners in reverse order, giving the quad a front face on
            // both sides.
            int index = face == 0 ? vertex : 3 - vertex;
            Vec3 p = quad[index];
            vertex(
                consumer,
                pose.m_85850_().m_252922_(),
                pose.m_85850_().m_252943_(),
                (float) p.f_82479_,
                (float) p.f_82480_,
                (float) p.f_82481_,
                color[0] * ((index == 0 || index == 3) ? shadeStart : shadeEnd),
                color[1] * ((index == 0 || index == 3) ? shadeStart : shadeEnd),
                color[2] * ((index == 0 || index == 3) ? shadeStart : shadeEnd),
                (index == 0 || index == 3) ? startAlpha : endAlpha,
                (index < 2 ? 8f : 20f) / 128f,
                ((index == 0 || index == 3) ? 29f : 35f) / 128f,
                0f,
                1f,
                0f);
          }
        }
      }
    }
  }

  /**
   * Same banded cross as bloodSegment with no twist, built from primitive doubles. Plane 0 lies
   * along the side vector and plane 1 along the second perpendicular.
   */
  public static void bloodSegmentRaw(VertexConsumer consumer, PoseStack pose, double startX, double startY, double startZ, double endX, double endY, double endZ, float startWidth, float endWidth, float startAlpha, float endAlpha) {
    if (!segment(
        startX,
        startY,
        startZ,
        endX,
        endY,
        endZ,
        startWidth,
        endWidth,
        startAlpha,
        endAlpha)) {
      return;
    }
    startWidth = width(startWidth);
    endWidth = width(endWidth);
    double ax = endX - startX;
    double ay = endY - startY;
    double az = endZ - startZ;
    double length = Math.sqrt(ax * ax + ay * ay + az * az);
    if (length < 1.0e-5) {
      return;
    }
    ax /= length;
    ay /= length;
    az /= length;

    // side = axis x (0,1,0) = (-az, 0, ax). When the axis is near vertical this collapses, so it
    // falls back to axis x (1,0,0) = (0, az, -ay). For axis (0,1,0) the fallback gives (0,0,-1).
    double sx = -az;
    double sy = 0.0;
    double sz = ax;
    double sl = Math.hypot(sx, sz);
    if (sl < 1.0e-4) {
      sx = 0.0;
      sy = az;
      sz = -ay;
      sl = Math.hypot(sy, sz);
    }
    sx /= sl;
    sy /= sl;
    sz /= sl;

    // o = axis x side; it is already unit length because both inputs are perpendicular unit
    // vectors.
    double ox = ay * sz - az * sy;
    double oy = az * sx - ax * sz;
    double oz = ax * sy - ay * sx;
    for (int plane = 0; plane < 2; plane++) {
      double angle = plane * Math.PI / 2.0;
      double cx = sx * Math.cos(angle) + ox * Math.sin(angle);
      double cy = sy * Math.cos(angle) + oy * Math.sin(angle);
      double cz = sz * Math.cos(angle) + oz * Math.sin(angle);
      // Plane 0 (angle 0) gets shade 1.0 and plane 1 (angle PI/2) gets about 0.72, so the two
      // planes read differently.
      float shade = (float) (0.72 + 0.28 * Math.abs(Math.cos(angle)));
      for (int band = 0; band < 3; band++) {
        float[] color = band == 1 ? BLOOD_WINE : BLOOD_CARMINE;
        for (int face = 0; face < 2; face++) {
          for (int vertex = 0; vertex < 4; vertex++) {
            int index = face == 0 ? vertex : 3 - vertex;
            boolean startSide = index == 0 || index == 3;
            double width = startSide ? startWidth : endWidth;
            // Indices 0 and 1 take the band's lower edge and 2 and 3 its upper edge, matching the
            // corner order used in bloodSegment.
            double bandEdge = BLOOD_BAND_EDGES[band + (index < 2 ? 0 : 1)];
            double cross = width * bandEdge;
            vertex(
                consumer,
                pose.m_85850_().m_252922_(),
                pose.m_85850_().m_252943_(),
                (float) ((startSide ? startX : endX) + cx * cross),
                (float) ((startSide ? startY : endY) + cy * cross),
                (float) ((startSide ? startZ : endZ) + cz * cross),
                color[0] * shade,
                color[1] * shade,
                color[2] * shade,
                startSide ? startAlpha : endAlpha,
                (index < 2 ? 8f : 20f) / 128f,
                (startSide ? 29f : 35f) / 128f,
                0f,
                1f,
                0f);
          }
        }
      }
    }
  }

  /**
   * Unpacks the vectors and delegates to needleSegmentRaw, discarding its quad count.
   */
  public static void needleSegment(
      VertexConsumer consumer,
      PoseStack pose,
      Vec3 start,
      Vec3 end,
      float startWidth,
      float endWidth,
      float startAlpha,
      float endAlpha,
      double startTwist,
      double endTwist,
      double age,
      double dStart,
      double dEnd,
      double pressureStart,
      double pressureEnd,
      double dryStart,
      double dryEnd,
      double fatigueStart,
      double fatigueEnd,
      int role,
      Vec3 cameraPos,
      float strength,
      int light
  ) {
    needleSegmentRaw(
        consumer,
        pose,
        start.f_82479_,
        start.f_82480_,
        start.f_82481_,
        end.f_82479_,
        end.f_82480_,
        end.f_82481_,
        startWidth,
        endWidth,
        startAlpha,
        endAlpha,
        startTwist,
        endTwist,
        age,
        dStart,
        dEnd,
        dryStart,
        dryEnd,
        fatigueStart,
        fatigueEnd,
        role,
        cameraPos.f_82479_,
        cameraPos.f_82480_,
        cameraPos.f_82481_,
        strength,
        light);
  }

  /**
   * Returns how many quads it emitted: 0 when rejected, 1 for role 2, 4 for any other drawn role.
   * Role 1 never draws.
   */
  public static int needleSegmentRaw(
      VertexConsumer consumer,
      PoseStack pose,
      double startX,
      double startY,
      double startZ,
      double endX,
      double endY,
      double endZ,
      float startWidth,
      float endWidth,
      float startAlpha,
      float endAlpha,
      double startTwist,
      double endTwist,
      double age,
      double dStart,
      double dEnd,
      double dryStart,
      double dryEnd,
      double fatigueStart,
      double fatigueEnd,
      int role,
      double cameraX,
      double cameraY,
      double cameraZ,
      float strength,
      int light
  ) {
    if (!segment(
        startX,
        startY,
        startZ,
        endX,
        endY,
        endZ,
        startWidth,
        endWidth,
        startAlpha,
        endAlpha)) {
      return 0;
    }
    startWidth = width(startWidth);
    endWidth = width(endWidth);
    double ax = endX - startX;
    double ay = endY - startY;
    double az = endZ - startZ;
    double length = Math.sqrt(ax * ax + ay * ay + az * az);
    // Rejects degenerate segments, role 1, and segments that are fully transparent at both ends.
    if (length < 1.0e-5 || role == 1 || startAlpha <= 0.0F && endAlpha <= 0.0F) {
      return 0;
    }
    ax /= length;
    ay /= length;
    az /= length;

    double sx = -az;
    double sy = 0.0;
    double sz = ax;
    double sl = Math.hypot(sx, sz);
    if (sl < 1.0e-8) {
      sx = 0.0;
      sy = az;
      sz = -ay;
      sl = Math.hypot(sy, sz);
    }
    sx /= sl;
    sy /= sl;
    sz /= sl;

    double ox = ay * sz - az * sy;
    double oy = az * sx - ax * sz;
    double oz = ax * sy - ay * sx;
    // The core pass is a single strip, drawn only when it faces the camera.
    if (role == 2) {
      // middle is twice the vector from the segment midpoint to the camera. The strip's normal is
      // -o, so the strip is drawn only when that normal points toward the camera side.
      double middleX = 2.0 * cameraX - startX - endX;
      double middleY = 2.0 * cameraY - startY - endY;
      double middleZ = 2.0 * cameraZ - startZ - endZ;
      if (-ox * middleX - oy * middleY - oz * middleZ <= 0.0) {
        return 0;
      }
    }
    // Role 2 draws one plane with one face; other roles draw two planes times two faces.
    for (int plane = 0; plane < (role == 2 ? 1 : 2); plane++) {
      for (int side = 0; side < (role == 2 ? 1 : 2); side++) {
        for (int vertex = 0; vertex < 4; vertex++) {
          int index = side == 0 ? vertex : 3 - vertex;
          boolean start = index == 0 || index == 3;
          double width = start ? (double) startWidth : (double) endWidth;
          double twist = (start ? startTwist : endTwist) + plane * Math.PI / 2.0;
          // The core strip ignores twist and always lies along the side vector.
          double cx = role == 2 ? sx : sx * Math.cos(twist) + ox * Math.sin(twist);
          double cy = role == 2 ? sy : sy * Math.cos(twist) + oy * Math.sin(twist);
          double cz = role == 2 ? sz : sz * Math.cos(twist) + oz * Math.sin(twist);
          // Half-width is 0.075*width for role 2 and 1.55*width otherwise. For example, width 0.1
          // gives edges at ±0.155 in the normal pass.
          double cross = (index < 2 ? -1.0 : 1.0) * width * (role == 2 ? 0.075 : 1.55);
          // Lifts the core strip along -o by width*1.05 + 0.004*strength; width 0.1 with strength
          // 1 gives 0.109.
          double lift = role == 2 ? width * 1.05 + 0.004 * strength : 0.0;
          double px = (start ? startX : endX) + cx * cross - ox * lift;
          double py = (start ? startY : endY) + cy * cross - oy * lift;
          double pz = (start ? startZ : endZ) + cz * cross - oz * lift;
          double dry = start ? dryStart : dryEnd;
          double fatigue = start ? fatigueStart : fatigueEnd;
          double sample;
          // sample is a texel column inside a 64-wide slot for the role. With fatigue, the
          // non-core upper edge moves from 63.5 toward 16.5; fatigue 0.5 gives 40.
          if (role == 2) {
            sample = index < 2 ? 26.5 : 37.5;
          } else if (index < 2) {
            sample = 0.5;
          } else {
            sample = 63.5 - fatigue * 47.0;
          }
          // Each role gets its own third of a 192-wide texture. Role 2, index 0 gives
          // (128+26.5)/192 ≈ 0.805.
          float u = (float) ((role * 64 + sample) / 192.0);
          float v = (float) ModuleYujiVisualMath.needleBloodUv(start ? dStart : dEnd, age, role);
          // Dryness darkens the tint. dry 0 keeps (1,1,1); dry 1 gives (0.42, 0.30, 0.32).
          float dryLightness = (float) (1.0 - 0.58 * dry);
          float alpha = start ? startAlpha : endAlpha;
          if (role == 2) {
            // Core alpha is scaled by 0.6 when fresh and by 0.06 when fully dry.
            alpha *= 0.6F * (float) (1.0 - 0.9 * dry);
          }
          // The normal is flipped for the reversed face. It is -o for the core strip and axis x
          // plane-direction for the other roles.
          double sign = side == 0 ? 1.0 : -1.0;
          double nx = role == 2 ? -ox : ay * cz - az * cy;
          double ny = role == 2 ? -oy : az * cx - ax * cz;
          double nz = role == 2 ? -oz : ax * cy - ay * cx;
          GUARD.vertex(
              consumer,
              pose.m_85850_().m_252922_(),
              pose.m_85850_().m_252943_(),
              px,
              py,
              pz,
              dryLightness,
              (float) (1.0 - 0.7 * dry),
              (float) (1.0 - 0.68 * dry),
              alpha,
              u,
              v,
              role == 2 ? 15728880 : light,
              (float) (nx * sign),
              (float) (ny * sign),
              (float) (nz * sign));
        }
      }
    }
    return role == 2 ? 1 : 4;
  }

  /**
   * Tints toward a dimmer colour as slack grows. slack 0.2 gives (0.89, 0.864, 0.878). The normal
   * is fixed straight up.
   */
  public static void streamsVertex(VertexConsumer consumer, PoseStack pose, double x, double y, double z, float alpha, double slack, float u, float v, int light) {
    GUARD.vertex(
        consumer,
        pose.m_85850_().m_252922_(),
        pose.m_85850_().m_252943_(),
        x,
        y,
        z,
        (float) (1.0 - 0.55 * slack),
        (float) (1.0 - 0.68 * slack),
        (float) (1.0 - 0.61 * slack),
        alpha,
        u,
        v,
        light,
        0f,
        1f,
        0f);
  }

  public static int streamsDrop(VertexConsumer consumer, PoseStack pose, double cx, double headY, double cz, double rx, double ry, double rz, double height, float alpha, int light) {
    // The guard sees a vertical segment from headY-0.7*height to headY+height whose width is the
    // length of the radius vector.
    if (!segment(cx, headY - height * 0.7, cz, cx, headY + height, cz, (float) Math.sqrt(rx * rx + ry * ry + rz * rz), 0f, alpha, alpha)) {
      return 0;
    }
    double clampedRadius = Math.sqrt(rx * rx + ry * ry + rz * rz);
    // Rescales the radius vector so its length becomes width(radius). A radius of 0.2 clamped to
    // 0.15 gives scale 0.75, and a zero radius keeps scale 1.
    double scale = clampedRadius > 0.0 ? width((float) clampedRadius) / clampedRadius : 1.0;
    rx *= scale;
    ry *= scale;
    rz *= scale;
    for (int side = 0; side < 2; side++) {
      for (int vertex = 0; vertex < 4; vertex++) {
        int index = side == 0 ? vertex : 3 - vertex;
        // Corners form a diamond: 0 at the top (headY+height), 1 at -r, 2 at the bottom
        // (headY-0.7*height), 3 at +r.
        double blend = index == 1 ? -1.0 : index == 3 ? 1.0 : 0.0;
        double x = cx + rx * blend;
        double y = headY + ry * blend + (index == 0 ? height : index == 2 ? -height * 0.7 : 0.0);
        double z = cz + rz * blend;
        float v = index == 0 ? 0.25F : index == 2 ? 0.31F : 0.28F;
        streamsVertex(consumer, pose, x, y, z, alpha, 0.2, (float) ((blend < 0 ? 16 : blend > 0 ? 48 : 32) / 192.0), v, light);
      }
    }
    // Two quads: the front face and its reversed copy.
    return 2;
  }

  /**
   * Float-coordinate path used by the banded ribbons. It always passes the fixed light value
   * 15728880, so the caller's light is never used here.
   */
  private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, float x, float y, float z, float r, float g, float b, float a, float u, float v, float nx, float ny, float nz) {
    GUARD.vertex(
        consumer,
        pose,
        normal,
        x,
        y,
        z,
        r,
        g,
        b,
        a,
        u,
        v,
        15728880,
        nx,
        ny,
        nz);
  }

  private static int toColorChannel(float value) {
    return Mth.m_14045_(Math.round(value * 255.0f), 0, 255);
  }
}
