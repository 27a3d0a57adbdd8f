/*
 * Builds and draws a two-fan grip surface for a sky-surface scene, following the scene owner's
 * hands. build checks the scene, reads both hand grips, and measures age since contact. It smooths
 * the grip midpoint through a per-scene Lag until the fade ends, then generates the mesh. drawMask
 * packs each vertex into camera-relative position plus colour channels and draws depth-writing
 * triangles; drawFallback instead draws thin blended ridge quads and restores the GL state it
 * changed. LAGS and world are shared static state, pruned each client tick and cleared on level
 * change, logout or shader reload; nothing draws until the shader callback has filled all five
 * shader fields.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry.Lag;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry.Mesh;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry.Point;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry.Profile;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry.Vertex;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseMotion;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

public final class UroFoldGripMesh {
    /**
     * A full-size mesh (32 rows, 64 columns) has 2 * 32 * 64 * 2 = 8192 grid triangles plus 128
     * seam triangles, so this cap covers the whole mesh.
     */
    private static final int MAX_MASK_TRIANGLES = 8320;
    /**
     * Caps how many thin line quads fallbackLines may emit; each segment costs two triangles.
     */
    private static final int MAX_FALLBACK_SEGMENTS = 256;
    /**
     * Keys are weak, so a Lag also goes away once its entity is no longer referenced; prune
     * removes finished or stale scenes earlier.
     */
    private static final Map<UroSkySurfaceEntity, Lag> LAGS = new WeakHashMap<>();

    /**
     * The level the LAGS entries belong to; when the client level differs, prune drops every entry
     * before reusing the map.
     */
    private static ClientLevel world;
    private static ShaderInstance shader;
    private static Uniform viewProjection;
    private static Uniform fallbackMode;
    private static Uniform centerClear;
    private static Uniform viewport;

    private UroFoldGripMesh() {
    }

    /**
     * The hands snapshot travels with the mesh so drawable can reject a Built whose snapshot frame
     * no longer matches UroFoldHandAnchors.frameId().
     */
    public record Built(Mesh mesh, UroFoldHandAnchors.Snapshot hands) {
    }

    /**
     * One vertex ready to emit: position relative to the camera, red and green carrying the
     * screen-space slope, the crest value in blue and the coverage in alpha.
     */
    private record Packed(Vec3 relative, float red, float green, float crest, float coverage) {
    }

    /**
     * Returns null unless the scene is live, in the remembered level, uses style 1, has a contact
     * tick, and its owner resolves to a client player with a hand snapshot.
     */
    public static Built build(UroSkySurfaceEntity scene, float partialTick, double worldStrength) {
        prune();
        if (scene == null || scene.m_213877_() || scene.m_9236_() != world
                || scene.style() != 1
                || scene.contactTick() == Long.MIN_VALUE) {
            return null;
        }
        if (!(scene.m_9236_().m_6815_(scene.ownerId()) instanceof AbstractClientPlayer player)) {
            return null;
        }
        UroFoldHandAnchors.Snapshot hands = UroFoldHandAnchors.snapshot(player);
        if (hands == null) {
            return null;
        }
        // Example: game time 110, contact tick 100 and partial tick 0.25 give age 10.25 ticks.
        double age = (double) (scene.m_9236_().m_46467_() - scene.contactTick()) + partialTick;
        Profile profile = profile(scene);
        // A non-finite or negative age also drops any stored Lag, so a later valid age starts
        // smoothing afresh.
        if (!Double.isFinite(age) || age < 0.0) {
            LAGS.remove(scene);
            return null;
        }
        Point left = point(hands.left().grip());
        Point right = point(hands.right().grip());
        // Midpoint of the two grips; this is the value the Lag smooths.
        Point measured = left.add(right).scale(0.5);
        Point center;
        // Once the fade has ended the center follows the hands directly; before that it trails behind them.
        if (age >= surfaceTick(scene, profile.fadeEnd())) {
            LAGS.remove(scene);
            center = measured;
        } else {
            // The Lag is created on first use and receives the measured midpoint, the age and the
            // profile's lag ticks on every build.
            center = LAGS.computeIfAbsent(scene, ignored -> new Lag())
                    .update(measured, age, profile.lagTicks());
        }
        // The normal comes from pitch and yaw together, while horizontal uses yaw only and stays
        // in the XZ plane; yaw 0 gives (1, 0, 0) and yaw 90 gives about (0, 0, 1).
        Vec3 normal = Vec3.m_82498_(scene.surfacePitch(), scene.surfaceYaw()).m_82541_();
        double radians = Math.toRadians(scene.surfaceYaw());
        Vec3 horizontal = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
        // The age is passed through surfaceAge with the four phase tick counts before generation,
        // so the geometry sees that adjusted age rather than raw ticks.
        Mesh mesh = UroFoldGripGeometry.generate(left, right, center, point(normal), point(horizontal), point(scene.m_20182_()),
                UroFoldPoseMotion.surfaceAge(age, scene.foldGripTicks(), scene.foldSwingTicks(),
                        scene.foldHoldTicks(), scene.foldReturnTicks()), worldStrength, profile);
        return new Built(mesh, hands);
    }

    /**
     * Reads the six named values on every call, so a change to them on the entity shows up in the
     * next build or prune.
     */
    private static Profile profile(UroSkySurfaceEntity scene) {
        return new Profile(scene.foldGripValue("span"), scene.foldGripValue("depth"),
                scene.foldGripValue("fold_height"), scene.foldGripValue("lag_ticks"),
                scene.foldGripValue("fade_start"), scene.foldGripValue("fade_end"));
    }

    /**
     * Converts a profile age, here the fade end, with the same four phase durations so it can be
     * compared with the real elapsed age.
     */
    private static double surfaceTick(UroSkySurfaceEntity scene, double authoredAge) {
        return UroFoldPoseMotion.surfaceTick(authoredAge, scene.foldGripTicks(), scene.foldSwingTicks(),
                scene.foldHoldTicks(), scene.foldReturnTicks());
    }

    /**
     * All five fields are set together in the registration callback and nulled at reload, so any
     * null means the shader or one of its uniforms is not available.
     */
    public static boolean shaderReady() {
        return shader != null && viewProjection != null && fallbackMode != null && centerClear != null && viewport != null;
    }

    /**
     * Prunes first so the count leaves out scenes that have already finished or left the level.
     */
    public static int cachedScenes() {
        prune();
        return LAGS.size();
    }

    /**
     * The shader and uniform fields are left as they are; only the per-scene state and the
     * remembered level are reset.
     */
    public static void clear() {
        LAGS.clear();
        world = null;
    }

    /**
     * A scene is dropped when it is removed, belongs to another level, has no contact tick, or its
     * whole elapsed ticks have reached the fade-end tick, the same threshold at which build stops
     * lagging.
     */
    private static void prune() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            LAGS.clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        LAGS.keySet().removeIf(scene -> scene.m_213877_() || scene.m_9236_() != level
                || scene.contactTick() == Long.MIN_VALUE
                || level.m_46467_() - scene.contactTick() >= surfaceTick(scene, profile(scene).fadeEnd()));
    }

    /**
     * Draws every cell of both fans plus the two seams as opaque, depth-writing triangles,
     * stopping once MAX_MASK_TRIANGLES have been emitted.
     */
    public static void drawMask(Built built, Matrix4f vp, Vec3 camera) {
        if (!drawable(built, vp, camera)) {
            return;
        }
        Mesh mesh = built.mesh();
        Packed[] data = pack(mesh, vp, camera);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Counts only triangles that triangle accepted; degenerate or fully uncovered ones are
        // skipped and do not use up the cap.
        int triangles = 0;
        int stride = mesh.columns() + 1;
        // Vertex (fan, row, column) sits at fan * fanSize + row * stride + column; with 32 rows
        // and 64 columns, stride is 65 and fanSize is 2145, so (1, 2, 3) is index 2278.
        int fanSize = (mesh.rows() + 1) * stride;
        for (int fan = 0; fan < 2; fan++) {
            for (int row = 0; row < mesh.rows(); row++) {
                for (int column = 0; column < mesh.columns() && triangles < MAX_MASK_TRIANGLES; column++) {
                    // a is the cell's corner in this row and b the same column one row on; the
                    // cell is split into triangles (a, b, b+1) and (a, b+1, a+1).
                    int a = fan * fanSize + row * stride + column;
                    int b = a + stride;
                    if (triangle(builder, data[a], data[b], data[b + 1])) {
                        triangles++;
                    }
                    if (triangles < MAX_MASK_TRIANGLES && triangle(builder, data[a], data[b + 1], data[a + 1])) {
                        triangles++;
                    }
                }
            }
        }
        // Stitch the edge columns of the two fans together.
        for (int seam = 0; seam < 2; seam++) {
            for (int row = 0; row < mesh.rows() && triangles < MAX_MASK_TRIANGLES; row++) {
                // Seam 0 joins the last column of fan 0 to the first column of fan 1, and seam 1
                // joins the first column of fan 0 to the last column of fan 1, closing the
                // surface.
                int column0 = seam == 0 ? mesh.columns() : 0;
                int column1 = seam == 0 ? 0 : mesh.columns();
                int a = row * stride + column0;
                int b = fanSize + row * stride + column1;
                // Each row forms a quad from a, b and their next-row neighbours b+stride and
                // a+stride, split into two triangles.
                if (triangle(builder, data[a], data[b], data[b + stride])) {
                    triangles++;
                }
                if (triangles < MAX_MASK_TRIANGLES && triangle(builder, data[a], data[b + stride], data[a + stride])) {
                    triangles++;
                }
            }
        }
        // The false flag selects mask mode: depth writes on, blending off, viewport uniform set to
        // 1 by 1.
        submit(builder, vp, false, false);
    }

    /**
     * Computes each vertex's tangent directions by differencing its neighbours one row and one
     * column away, clamped at the edges so border vertices use one-sided differences. The tangents
     * are weighted by dx and dy to form a world-space slope.
     */
    private static Packed[] pack(Mesh mesh, Matrix4f vp, Vec3 camera) {
        Packed[] result = new Packed[mesh.vertices().size()];
        int stride = mesh.columns() + 1;
        int fanSize = (mesh.rows() + 1) * stride;
        for (int fan = 0; fan < 2; fan++) {
            for (int row = 0; row <= mesh.rows(); row++) {
                for (int column = 0; column <= mesh.columns(); column++) {
                    int base = fan * fanSize;
                    int index = base + row * stride + column;
                    Vertex vertex = mesh.vertices().get(index);
                    Vec3 relative = vector(vertex.position()).m_82546_(camera);
                    Vec3 radial = vector(mesh.vertices().get(base + Math.min(mesh.rows(), row + 1) * stride + column).position())
                            .m_82546_(vector(mesh.vertices().get(base + Math.max(0, row - 1) * stride + column).position()))
                            .m_82541_();
                    Vec3 angular = vector(mesh.vertices().get(base + row * stride + Math.min(mesh.columns(), column + 1)).position())
                            .m_82546_(vector(mesh.vertices().get(base + row * stride + Math.max(0, column - 1)).position()))
                            .m_82541_();
                    Vec3 slope = radial.m_82490_(vertex.dx()).m_82549_(angular.m_82490_(vertex.dy()));
                    // Project the surface slope into screen space and encode its direction in red/green.
                    Vector4f here = clip(relative, vp);
                    Vector4f there = clip(relative.m_82549_(slope), vp);
                    double sx = 0.0;
                    double sy = 0.0;
                    // The slope is only projected when both clip points are finite and in front of
                    // the camera; otherwise sx and sy stay 0 and the vertex encodes a neutral 0.5,
                    // 0.5.
                    if (here.isFinite() && there.isFinite() && here.w > 0.000001F && there.w > 0.000001F) {
                        sx = there.x / there.w - here.x / here.w;
                        sy = there.y / there.w - here.y / here.w;
                        double length = Math.hypot(sx, sy);
                        if (length > 0.000000001) {
                            // Only the screen direction is kept, scaled by the slope magnitude
                            // capped at 1; dx 0.6 and dy 0.8 give amount 1.0, so sx and sy stay
                            // within -1 to 1 and 0.5 + 0.5 * sx maps into 0 to 1.
                            double amount = Math.min(1.0, Math.hypot(vertex.dx(), vertex.dy()));
                            sx = sx / length * amount;
                            sy = sy / length * amount;
                        } else {
                            sx = 0.0;
                            sy = 0.0;
                        }
                    }
                    // unit clamps crest and visibility into 0 to 1 and turns non-finite values
                    // into 0.
                    result[index] = new Packed(relative, unit(0.5 + 0.5 * sx), unit(0.5 + 0.5 * sy),
                            unit(vertex.crest()), unit(vertex.visibility()));
                }
            }
        }
        return result;
    }

    /**
     * Returns whether any ridge or edge segment was emitted. The GL state saved first is put back
     * in the finally block even if drawing throws.
     */
    public static boolean drawFallback(Built built, Matrix4f vp, Vec3 camera) {
        if (!drawable(built, vp, camera)) {
            return false;
        }
        SavedState state = SavedState.capture();
        try {
            return fallbackLines(built, vp, camera);
        } finally {
            state.restore();
        }
    }

    /**
     * For each fan, traces three ridge polylines across rows 1 to rows-1 and one line along the
     * outermost row. Each ridge follows the highest-crest vertex within its column band.
     */
    private static boolean fallbackLines(Built built, Matrix4f vp, Vec3 camera) {
        Mesh mesh = built.mesh();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int segments = 0;
        int stride = mesh.columns() + 1;
        int fanSize = (mesh.rows() + 1) * stride;
        for (int fan = 0; fan < 2; fan++) {
            int base = fan * fanSize;
            // Trace three ridges per fan through the highest-crest vertex of each column band.
            for (int ridge = 0; ridge < 3; ridge++) {
                Vertex previous = null;
                for (int row = 1; row < mesh.rows(); row++) {
                    Vertex best = null;
                    // Bands share their boundary columns; with 64 columns they span 0 to 21, 21 to
                    // 42 and 42 to 64.
                    for (int column = ridge * mesh.columns() / 3; column <= (ridge + 1) * mesh.columns() / 3; column++) {
                        Vertex candidate = mesh.vertices().get(base + row * stride + column);
                        // The strict comparison keeps the lowest column among equal crests.
                        if (best == null || candidate.crest() > best.crest()) {
                            best = candidate;
                        }
                    }
                    // The first row of a ridge only sets previous. Each later segment's coverage
                    // is 0.8 times the lower visibility of its two ends.
                    if (previous != null && best != null && segments < MAX_FALLBACK_SEGMENTS
                            && line(builder, vector(previous.position()), vector(best.position()), camera,
                            unit(Math.min(previous.visibility(), best.visibility()) * 0.8))) {
                        segments++;
                    }
                    previous = best;
                }
            }
            // The row at index rows is traced column to column, with coverage from the mesh
            // strength times 0.3.
            for (int column = 0; column < mesh.columns() && segments < MAX_FALLBACK_SEGMENTS; column++) {
                Vertex a = mesh.vertices().get(base + mesh.rows() * stride + column);
                Vertex b = mesh.vertices().get(base + mesh.rows() * stride + column + 1);
                if (line(builder, vector(a.position()), vector(b.position()), camera, unit(mesh.strength() * 0.3))) {
                    segments++;
                }
            }
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // ego is true only when the camera entity's UUID matches the hands' owner and the camera
        // type's m_90612_ check passes; submit sends it as centerClear.
        boolean ego = minecraft.m_91288_() != null && built.hands().owner().equals(minecraft.m_91288_().m_20148_())
                && minecraft.f_91066_.m_92176_().m_90612_();
        submit(builder, vp, true, ego);
        // submit runs even when no segment was emitted, because the result only reports whether
        // anything was drawn.
        return segments > 0;
    }

    /**
     * Turns a segment into a flat quad 0.012 wide. The quad lies perpendicular to both the segment
     * and the view direction toward its midpoint. If those are parallel it falls back to the world
     * up axis, then the X axis.
     */
    private static boolean line(BufferBuilder builder, Vec3 a, Vec3 b, Vec3 camera, float coverage) {
        Vec3 delta = b.m_82546_(a);
        if (coverage <= 0.0F || !finite(a) || !finite(b) || delta.m_82556_() <= 0.000000000001) {
            return false;
        }
        Vec3 lateral = delta.m_82537_(a.m_82549_(b).m_82490_(0.5).m_82546_(camera));
        if (lateral.m_82556_() <= 0.000000000001) {
            lateral = delta.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (lateral.m_82556_() <= 0.000000000001) {
            lateral = delta.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        lateral = lateral.m_82541_().m_82490_(0.006);
        Packed p = accent(a.m_82549_(lateral).m_82546_(camera), coverage);
        Packed q = accent(a.m_82546_(lateral).m_82546_(camera), coverage);
        Packed r = accent(b.m_82546_(lateral).m_82546_(camera), coverage);
        Packed s = accent(b.m_82549_(lateral).m_82546_(camera), coverage);
        // The non-short-circuit or makes the second triangle emit even when the first is rejected.
        return triangle(builder, p, q, r) | triangle(builder, p, r, s);
    }

    /**
     * A neutral slope of 0.5, 0.5 and full crest, so ridge lines carry only coverage.
     */
    private static Packed accent(Vec3 relative, float coverage) {
        return new Packed(relative, 0.5F, 0.5F, 1.0F, coverage);
    }

    /**
     * Rejects a triangle with a non-finite corner or near-zero area, where the squared cross
     * product is at most 1e-12. It also rejects one whose three coverages are all zero; any single
     * covered corner keeps it.
     */
    private static boolean triangle(BufferBuilder builder, Packed a, Packed b, Packed c) {
        if (!finite(a.relative()) || !finite(b.relative()) || !finite(c.relative())
                || a.relative().m_82546_(b.relative()).m_82537_(c.relative().m_82546_(b.relative())).m_82556_() <= 0.000000000001
                || a.coverage() <= 0.0F && b.coverage() <= 0.0F && c.coverage() <= 0.0F) {
            return false;
        }
        emit(builder, a);
        emit(builder, b);
        emit(builder, c);
        return true;
    }

    private static void emit(BufferBuilder builder, Packed vertex) {
        Vec3 p = vertex.relative();
        // Positions are already camera-relative, matching how pack applies vp to relative
        // positions.
        builder.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_85950_(vertex.red(), vertex.green(), vertex.crest(), vertex.coverage()).m_5752_();
    }

    /**
     * A null buffer means nothing was built, so the uniforms and shader are left untouched. In
     * fallback mode the viewport uniform gets the main target's size in pixels, and depth writes
     * are off so lines do not occlude each other or later geometry.
     */
    private static void submit(BufferBuilder builder, Matrix4f vp, boolean fallback, boolean ego) {
        BufferBuilder.RenderedBuffer buffer = builder.m_231168_();
        if (buffer == null) {
            return;
        }
        viewProjection.m_5679_(vp);
        fallbackMode.m_142617_(fallback ? 1 : 0);
        centerClear.m_5985_(fallback && ego ? 1.0F : 0.0F);
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        viewport.m_7971_(fallback ? main.f_83915_ : 1.0F, fallback ? main.f_83916_ : 1.0F);
        RenderSystem.setShader(() -> shader);
        // apply and clear are paired through try/finally, so the shader is released even if the
        // upload throws.
        shader.m_173363_();
        try {
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(!fallback);
            if (fallback) {
                RenderSystem.enableBlend();
                RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
                // Colour uses standard alpha blending, while the alpha factors ZERO and ONE keep
                // the target's existing alpha.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            } else {
                RenderSystem.disableBlend();
            }
            BufferUploader.m_231209_(buffer);
        } finally {
            shader.m_173362_();
        }
    }

    /**
     * Holds raw GL blend, depth and cull state and the current shader, read directly from GL so
     * drawFallback can put back whatever was active before.
     */
    private record SavedState(boolean blend, boolean depth, boolean cull, boolean depthMask,
                              int depthFunction, int sourceRgb, int destinationRgb, int sourceAlpha,
                              int destinationAlpha, int equationRgb, int equationAlpha,
                              net.minecraft.client.renderer.ShaderInstance previousShader) {
        static SavedState capture() {
            return new SavedState(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE), GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC), GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA), RenderSystem.getShader());
        }

        void restore() {
            // The blend function and equation are set before the enable flags, then depth and the
            // previous shader, matching every field captured.
            RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthMask(depthMask);
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.setShader(() -> previousShader);
        }
    }

    /**
     * Besides shader readiness, finite inputs and a current-frame snapshot, it requires at most 32
     * rows and 64 columns and exactly 2 * (rows + 1) * (columns + 1) vertices. A 32 by 64 mesh has
     * 4290 vertices. These checks keep every index used by pack, drawMask and fallbackLines in
     * range.
     */
    private static boolean drawable(Built built, Matrix4f vp, Vec3 camera) {
        if (!shaderReady() || built == null || built.hands() == null
                || built.hands().frame() != UroFoldHandAnchors.frameId() || vp == null
                || !vp.isFinite() || !finite(camera)) {
            return false;
        }
        Mesh mesh = built.mesh();
        return mesh != null && mesh.rows() > 0 && mesh.rows() <= 32
                && mesh.columns() > 0 && mesh.columns() <= 64
                && mesh.vertices().size() == 2 * (mesh.rows() + 1) * (mesh.columns() + 1);
    }

    private static Point point(Vec3 p) {
        return new Point(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    private static Vec3 vector(Point p) {
        return new Vec3(p.x(), p.y(), p.z());
    }

    private static Vector4f clip(Vec3 relative, Matrix4f vp) {
        return new Vector4f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1.0F).mul(vp);
    }

    /**
     * Clamps to 0 to 1 and maps NaN or infinity to 0; for example 1.3 becomes 1 and -0.2 becomes
     * 0.
     */
    private static float unit(double value) {
        return (float) (Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0);
    }

    private static boolean finite(Vec3 p) {
        return p != null && Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_);
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Runs once per client tick, after that tick's updates, so finished scenes leave LAGS
            // without waiting for a draw call.
            if (event.phase == TickEvent.Phase.END) {
                prune();
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            clear();
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            clear();
            shader = null;
            viewProjection = null;
            fallbackMode = null;
            centerClear = null;
            viewport = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsucraftaddon", "uro_fold_grip_mask"),
                    DefaultVertexFormat.f_85815_), loaded -> {
                shader = loaded;
                viewProjection = loaded.m_173348_("GripViewProjection");
                fallbackMode = loaded.m_173348_("GripFallback");
                centerClear = loaded.m_173348_("GripCenterClear");
                viewport = loaded.m_173348_("GripViewport");
            });
        }
    }
}
