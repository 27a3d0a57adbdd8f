/*
 * Builds and submits camera-facing mantle meshes for sheet entities of style 2. The entity
 * renderer only queues sheets through render into PENDING. Later in the frame the caller drains
 * them with takePending and calls draw for each one. draw turns the owner's body-part anchors into
 * up to eight radial patches, then writes filled triangles into faces and outline strips into
 * edges. Both buffers go to the distortion effect, and the result of the most recent call is kept
 * in last for diagnostics().
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.shader.UroMantleDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroMantleVisualGeometry;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Builds the mantle surface patches around the owner's body parts and submits them to the
 * distortion effect.
 */
public final class UroMantleWorldMesh {
    /**
     * Sheets queued during entity rendering for this world frame; the set drops duplicate adds and
     * keeps insertion order for takePending.
     */
    private static final Set<UroSkySurfaceEntity> PENDING = new LinkedHashSet<>();
    /**
     * Shared builders reused across draws and replaced by abortBuffers; faces holds patch
     * triangles, edges holds outline quads.
     */
    private static BufferBuilder faces = new BufferBuilder(262_144);
    private static BufferBuilder edges = new BufferBuilder(131_072);
    /**
     * Each patch is a polar grid with SEGMENTS spokes and RINGS+1 rings; ring 0 sits at radius
     * zero as the shared centre.
     */
    private static final int SEGMENTS = 24;
    private static final int RINGS = 4;
    /**
     * Reset to empty() by beginWorldFrame, then overwritten by each draw that gets past its first
     * check.
     */
    private static Diagnostics last = empty();

    private UroMantleWorldMesh() {
    }

    /** Summary of the most recent draw call. */
    public record Diagnostics(int sceneId, long frameId, boolean ego,
                              boolean currentAnchors, boolean sampled, String fallback, int patches,
                              int triangles, int edgeSegments,
                              double formation, double release) {
    }

    private record Piece(UroMantleBodyAnchors.Part body, UroMantleVisualGeometry.Patch patch) {
    }

    private record Vertex(Vec3 point, float u, float v, float shear, float coverage) {
    }

    private static Diagnostics empty() {
        return new Diagnostics(-1, 0L, false, false, false, "none", 0, 0, 0, 0D, 0D);
    }

    public static Diagnostics diagnostics() {
        return last;
    }

    /**
     * Call once per world frame before sheets are queued, so sheets and diagnostics from the last
     * frame do not linger.
     */
    public static void beginWorldFrame() {
        PENDING.clear();
        last = empty();
    }

    public static void clear() {
        beginWorldFrame();
    }

    /**
     * Discards any building in progress and replaces both buffers with fresh ones.
     */
    public static void abortBuffers() {
        // Any half-built buffer is discarded before both are replaced, so the next draw starts
        // from fresh builders of the same capacities.
        faces.m_85730_();
        edges.m_85730_();
        faces = new BufferBuilder(262_144);
        edges = new BufferBuilder(131_072);
    }

    public static List<UroSkySurfaceEntity> takePending() {
        // Returns an immutable snapshot in queue order and empties the queue, so a second call in
        // the same frame returns an empty list.
        List<UroSkySurfaceEntity> result = List.copyOf(PENDING);
        PENDING.clear();
        return result;
    }

    static void render(UroSkySurfaceEntity sheet, float tick, PoseStack pose,
                       MultiBufferSource buffers) {
        // Only queues here; the mesh is built later in draw with the stage event's camera and
        // matrix.
        if (!sheet.m_213877_() && sheet.style() == 2) {
            PENDING.add(sheet);
        }
    }

    public static void draw(UroSkySurfaceEntity sheet, RenderLevelStageEvent event,
                            Matrix4f vp, boolean sampled, String fallback) {
        Minecraft mc = Minecraft.m_91087_();
        // Bails out with no diagnostics update unless the sheet passes the same style check as
        // render, belongs to the client's current level and its owner resolves to a client player.
        if (sheet.m_213877_() || sheet.style() != 2
                || sheet.m_9236_() != mc.f_91073_
                || !(sheet.m_9236_().m_6815_(sheet.ownerId()) instanceof AbstractClientPlayer owner)) {
            return;
        }
        // In first person only the arm patches are built, because pieces skips the body and leg
        // patches when ego is true.
        boolean ego = mc.m_91288_() == owner
                && mc.f_91066_.m_92176_().m_90612_();
        long frame = UroMantleBodyAnchors.frameId();
        UroMantleBodyAnchors.Snapshot anchors = UroMantleBodyAnchors.snapshot(owner);
        // Age in ticks with partial-tick smoothing; closingAge stays -1 unless phase is 3, which
        // makes release 1 (fully present).
        double age = (double) (sheet.m_9236_().m_46467_() - sheet.castStart()) + event.getPartialTick();
        double closingAge = sheet.phase() == 3
                ? (double) (sheet.m_9236_().m_46467_() - sheet.phaseStart()) + event.getPartialTick() : -1D;
        double formation = UroMantleVisualGeometry.formation(age,
                sheet.mantleVisualValue("grip_ticks"), sheet.mantleVisualValue("form_ticks"));
        double release = closingAge < 0D ? 1D
                : UroMantleVisualGeometry.release(closingAge);
        // A missing snapshot or a non-finite view-projection matrix is reported as
        // "anchors-unavailable" and nothing is drawn.
        if (anchors == null || vp == null || !vp.isFinite()) {
            last = new Diagnostics(sheet.m_19879_(), frame, ego, false, false,
                    "anchors-unavailable", 0, 0, 0, formation, release);
            return;
        }
        // A patch that has not started forming, has fully released or has zero scale records
        // diagnostics with zero counts and skips buffer work.
        if (formation <= 0D || release <= 0D || sheet.mantleVisualValue("patch_scale") <= 0D) {
            last = new Diagnostics(sheet.m_19879_(), frame, ego, true, sampled,
                    fallback, 0, 0, 0, formation, release);
            return;
        }
        // Scale the patches relative to the registered default mantle dimensions.
        ValueRegistry.Value widthValue = ValueRegistry.find("uro.step.mantle_width");
        ValueRegistry.Value heightValue = ValueRegistry.find("uro.step.mantle_height");
        // Example: surfaceWidth 3 with a registered default of 2 gives 1.5; a missing or
        // non-positive default keeps scale 1. pieces then clamps the value to 0.25..2.
        double widthScale = widthValue == null || widthValue.def() <= 0D ? 1D
                : sheet.surfaceWidth() / widthValue.def();
        double heightScale = heightValue == null || heightValue.def() <= 0D ? 1D
                : sheet.surfaceHeight() / heightValue.def();
        List<Piece> pieces = pieces(anchors, ego, widthScale, heightScale);
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 motion = owner.m_20184_();
        // Speed is mapped onto 0..1 with 0.3 as full speed, for example a speed of 0.15 gives 0.5,
        // so flutter lands halfway between the idle and flight values.
        double motionMix = finite(motion)
                ? Math.min(1D, motion.m_82553_() / 0.3D) : 0D;
        double flutter = sheet.mantleVisualValue("idle_flutter")
                + (sheet.mantleVisualValue("flight_flutter")
                - sheet.mantleVisualValue("idle_flutter")) * motionMix;
        double movementTime = age * Math.max(0D, sheet.mantleVisualValue("wind_speed"));
        double patchScale = sheet.mantleVisualValue("patch_scale");
        double edgePixels = UroMantleVisualGeometry.edgeWidth(
                sheet.mantleVisualValue("edge_width"));
        int triangles = 0;
        int edgeCount = 0;
        int drawn = 0;
        // faces is only begun when sampled is true, and it is submitted under the same condition
        // further down; the begin and submit must stay paired.
        if (sampled) {
            faces.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }
        edges.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (Piece piece : pieces) {
            UroMantleBodyAnchors.Part part = piece.body();
            UroMantleVisualGeometry.Cube body = new UroMantleVisualGeometry.Cube(
                    part.halfWidth(), part.halfHeight(), part.halfDepth());
            // The owner's motion is re-expressed along the part's three axes so flow can bend the
            // patch against movement in part-local space; non-finite motion counts as still.
            UroMantleVisualGeometry.Point localVelocity = finite(motion)
                    ? new UroMantleVisualGeometry.Point(
                    motion.m_82526_(part.xAxis()),
                    motion.m_82526_(part.yAxis()),
                    motion.m_82526_(part.zAxis())) : new UroMantleVisualGeometry.Point(0D, 0D, 0D);
            Vertex[][] grid = new Vertex[RINGS + 1][SEGMENTS];
            for (int ring = 0; ring <= RINGS; ring++) {
                for (int segment = 0; segment < SEGMENTS; segment++) {
                    double angle = segment * Math.PI * 2D / SEGMENTS;
                    // The boundary value for this segment and patch sets the outer radius, giving
                    // an irregular rim; ring/RINGS steps the radius from 0 to that boundary.
                    double radius = ring / (double) RINGS
                            * UroMantleVisualGeometry.boundary(segment, piece.patch().index());
                    double u = Math.cos(angle) * radius;
                    double v = Math.sin(angle) * radius;
                    UroMantleVisualGeometry.Point local = UroMantleVisualGeometry.sample(
                            body, piece.patch(), u, v, movementTime, formation, release,
                            flutter, patchScale);
                    // The trailing offset grows with radius squared, so the centre (radius 0)
                    // never trails and the rim trails most, with a per-segment sine wave.
                    double trailing = flutter * motionMix * radius * radius
                            * (0.5D + 0.5D * Math.sin(movementTime + segment * 0.4D));
                    local = UroMantleVisualGeometry.flow(
                            body, piece.patch(), local, localVelocity, trailing);
                    Vec3 point = part.point(local.x(), local.y(), local.z());
                    // Coverage formation*release fades the whole patch in and out together.
                    grid[ring][segment] = vertex(point, part, u, v, formation * release, vp, camera);
                }
            }
            if (sampled) {
                for (int ring = 1; ring <= RINGS; ring++) {
                    for (int s = 0; s < SEGMENTS; s++) {
                        int next = (s + 1) % SEGMENTS;
                        // Ring 1 emits only the fan triangle to the centre; from ring 2 on, each
                        // cell gets a second triangle to close the quad. At ring 1 that second
                        // triangle would reuse the identical centre vertex. A full patch yields 24
                        // + 3*48 = 168 triangles at most.
                        if (triangle(faces, grid[ring - 1][s], grid[ring][s],
                                grid[ring][next], camera)) {
                            triangles++;
                        }
                        if (ring > 1 && triangle(faces, grid[ring - 1][s], grid[ring][next],
                                grid[ring - 1][next], camera)) {
                            triangles++;
                        }
                    }
                }
            }
            // The outermost ring is outlined as 24 strips; edge coverage is scaled to 82% of the
            // vertex coverage.
            for (int s = 0; s < SEGMENTS; s++) {
                Vertex from = grid[RINGS][s];
                Vertex to = grid[RINGS][(s + 1) % SEGMENTS];
                if (line(edges, from.point(), to.point(), edgePixels,
                        from.coverage() * 0.82F, camera)) {
                    edgeCount++;
                }
            }
            // drawn counts pieces processed, even when triangle or line rejected all of their
            // geometry.
            drawn++;
        }
        if (sampled) {
            UroMantleDistortionEffect.submit(faces, false);
        }
        UroMantleDistortionEffect.submit(edges, true);
        last = new Diagnostics(sheet.m_19879_(), frame, ego, true, sampled, fallback, drawn,
                triangles, edgeCount, formation, release);
    }

    private static List<Piece> pieces(UroMantleBodyAnchors.Snapshot anchors, boolean ego,
                                      double widthScale, double heightScale) {
        // Patch indices 0-5 are the body and leg patches (third person only) and 6-7 the arms. A
        // null anchor part is skipped by add, so the list can hold fewer than eight.
        List<Piece> result = new ArrayList<>(8);
        // NaN or infinite scales fall back to 1; others are clamped, for example 5 becomes 2 and
        // 0.1 becomes 0.25.
        double ws = Double.isFinite(widthScale) ? Math.max(0.25D, Math.min(2.0D, widthScale)) : 1D;
        double hs = Double.isFinite(heightScale)
                ? Math.max(0.25D, Math.min(2.0D, heightScale)) : 1D;
        if (!ego) {
            add(result, anchors.body(), -Math.PI / 2D, -0.18D, 0.96D * ws, 0.60D * hs, 0);
            add(result, anchors.body(), Math.PI / 2D, 0.10D, 0.80D * ws, 0.54D * hs, 1);
            add(result, anchors.body(), 0D, 0.76D, 0.78D * ws, 0.32D * hs, 2);
            add(result, anchors.body(), Math.PI, 0.76D, 0.78D * ws, 0.32D * hs, 3);
            add(result, anchors.leftLeg(), -Math.PI / 2D, -0.28D, 0.76D * ws, 0.55D * hs, 4);
            add(result, anchors.rightLeg(), -Math.PI / 2D, -0.28D, 0.76D * ws, 0.55D * hs, 5);
        }
        // Arm patches are drawn in first person as well.
        add(result, anchors.leftArm(), -Math.PI / 2D, -0.24D, 0.72D * ws, 0.30D * hs, 6);
        add(result, anchors.rightArm(), -Math.PI / 2D, -0.24D, 0.72D * ws, 0.30D * hs, 7);
        return result;
    }

    private static void add(List<Piece> pieces, UroMantleBodyAnchors.Part part, double angle,
                            double height, double width, double drop, int index) {
        if (part != null) {
            pieces.add(new Piece(part, new UroMantleVisualGeometry.Patch(
                    angle, height, width, drop, index)));
        }
    }

    private static Vertex vertex(Vec3 point, UroMantleBodyAnchors.Part part, double u, double v,
                                 double coverage, Matrix4f vp, Vec3 camera) {
        // Offsets a short wavy vector along the part's x and y axes, then compares the two
        // projected screen positions. The resulting direction, scaled to at most length 1, goes
        // into u and v.
        Vec3 relative = point.m_82546_(camera);
        Vec3 toU = part.xAxis().m_82490_(Math.sin(u * 4.7D + v * 1.3D) * 0.65D)
                .m_82549_(part.yAxis().m_82490_(Math.sin(v * 5.2D - u * 0.8D) * 0.38D));
        Vector4f origin = clip(relative, vp);
        Vector4f shearPoint = clip(relative.m_82549_(toU), vp);
        double sx = 0D;
        double sy = 0D;
        // w must be positive before the perspective divide, so points behind or on the camera
        // plane keep a zero shear and u = v = 0.5.
        if (origin.isFinite() && shearPoint.isFinite()
                && origin.w > 0.00001F && shearPoint.w > 0.00001F) {
            sx = shearPoint.x / shearPoint.w - origin.x / origin.w;
            sy = shearPoint.y / shearPoint.w - origin.y / origin.w;
            double length = Math.hypot(sx, sy);
            double shear = Math.min(1D, toU.m_82553_());
            if (length > 1.0E-9D) {
                sx *= shear / length;
                sy *= shear / length;
            }
        }
        // The 0.5 + 0.5*s mapping puts zero shear at 0.5, for example sx = -1 gives u = 0.
        return new Vertex(point, unit(0.5D + 0.5D * sx), unit(0.5D + 0.5D * sy),
                0F, unit(coverage));
    }

    private static boolean line(BufferBuilder builder, Vec3 from, Vec3 to, double width,
                                float coverage, Vec3 camera) {
        Vec3 tangent = to.m_82546_(from);
        // Zero-width, invisible, non-finite or zero-length segments produce nothing and return
        // false.
        if (width <= 0D || coverage <= 0F || !finite(from) || !finite(to)
                || tangent.m_82556_() <= 1.0E-12D) {
            return false;
        }
        // Widen the segment sideways, facing the camera where possible.
        Vec3 midpoint = from.m_82549_(to).m_82490_(0.5D).m_82546_(camera);
        // Crossing the direction with the camera-to-midpoint vector gives a sideways vector across
        // the view. When the two are parallel, world up and then world x are tried instead.
        Vec3 normal = tangent.m_82537_(midpoint);
        if (normal.m_82556_() <= 1.0E-12D) {
            normal = tangent.m_82537_(new Vec3(0D, 1D, 0D));
        }
        if (normal.m_82556_() <= 1.0E-12D) {
            normal = tangent.m_82537_(new Vec3(1D, 0D, 0D));
        }
        normal = normal.m_82541_().m_82490_(width * 0.5D);
        Vertex a = rim(from.m_82549_(normal), coverage);
        Vertex b = rim(from.m_82546_(normal), coverage);
        Vertex c = rim(to.m_82546_(normal), coverage);
        Vertex d = rim(to.m_82549_(normal), coverage);
        // The non-short-circuit | ensures the second triangle is still emitted when the first is
        // rejected.
        return triangle(builder, a, b, c, camera) | triangle(builder, a, c, d, camera);
    }

    private static Vertex rim(Vec3 point, float coverage) {
        // u and v of 0.5 match the zero-shear value produced by vertex.
        return new Vertex(point, 0.5F, 0.5F, 0F, coverage);
    }

    private static boolean triangle(BufferBuilder builder, Vertex a, Vertex b, Vertex c,
                                    Vec3 camera) {
        if (!finite(a.point()) || !finite(b.point()) || !finite(c.point())) {
            return false;
        }
        // Triangles whose cross product is near zero (collinear or repeated points) are dropped so
        // the counts match what is emitted.
        Vec3 n = a.point().m_82546_(b.point()).m_82537_(c.point().m_82546_(b.point()));
        if (n.m_82556_() <= 1.0E-12D) {
            return false;
        }
        emit(builder, a, camera);
        emit(builder, b, camera);
        emit(builder, c, camera);
        return true;
    }

    private static void emit(BufferBuilder builder, Vertex v, Vec3 camera) {
        // Positions are written relative to the camera, matching the relative coordinates used in
        // vertex for projection.
        Vec3 p = v.point().m_82546_(camera);
        builder.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_)
                .m_85950_(v.u(), v.v(), v.shear(), v.coverage()).m_5752_();
    }

    private static Vector4f clip(Vec3 relative, Matrix4f vp) {
        // Treats the camera-relative position as a point with w = 1 before applying the
        // view-projection matrix.
        return new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                (float) relative.f_82481_, 1F).mul(vp);
    }

    private static float unit(double value) {
        return (float) (Double.isFinite(value) ? Math.max(0D, Math.min(1D, value)) : 0D);
    }

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_)
                && Double.isFinite(v.f_82481_);
    }
}
