/*
 * Sits between the Yuji ribbon renderers and a VertexConsumer. Callers run begin, writer, optional
 * path and width calls, segment checks and vertex calls, then end. vertex buffers four corners and
 * transforms them. It writes the quad only when every value is finite and its length is within
 * maxSegment, clamping each end's half width to maxWidth. Limits are read from GameChangeManager
 * at most once per game tick. When debug is on, counts of accepted, rejected, clamped and invalid
 * quads are kept per entity and per writer, and end logs them.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Validates and clamps ribbon quads before they reach the vertex consumer, with optional debug metrics. */
final class ModuleYujiRibbonGuard {
    /**
     * Corner buffer for one quad. Indexes 0–2 hold position, 3–6 colour, 7–8 UV, 9 light and 10–12
     * normal, and the last two entries are never written.
     */
    private final double[][] quad = new double[4][15];
    /**
     * Weak keys release entries for entities no longer referenced, and each LinkedHashMap keeps
     * writers in first-use order for the log.
     */
    private final Map<Entity, Map<String, Metrics>> metrics = new WeakHashMap<>();
    private Entity entity;
    private int style;
    private int phase;
    /**
     * Corners buffered for the quad in progress, 0 to 3 between calls.
     */
    private int corner;
    private VertexConsumer consumer;
    /**
     * Null unless debug is on and a writer was chosen; every counter update checks it.
     */
    private Metrics current;
    /**
     * maxWidth is the working limit that the streams methods may raise or lower for one ribbon.
     * baseWidth is the configured value that begin and end restore.
     */
    private double maxSegment = 6.0D;
    private double maxWidth = 0.5D;
    private double baseWidth = 0.5D;
    private long settingsTick = Long.MIN_VALUE;
    private Object settingsLevel;
    private boolean debug;
    private static final class Metrics {
        long logged = Long.MIN_VALUE;
        int quads, rejected, clamped, invalid;
        /**
         * sourcePath stays −1 when path was never called for the writer.
         */
        double path, longest, width, alpha, sourcePath = -1.0D;
        int sourcePoints;
        void clear() { quads = rejected = clamped = invalid = 0; path = longest = width = alpha = 0.0D; sourcePoints = 0; sourcePath = -1.0D; }
    }
    private void settings() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        long tick = level == null ? 0L : level.m_46467_();
        // Same level and tick keep the cached values, so config is read once per tick however many
        // vertices arrive.
        if (settingsLevel == level && settingsTick == tick) return;
        settingsLevel = level; settingsTick = tick;
        double segment = GameChangeManager.getValue("module_yuji.multi_piercing_blood.ribbon_max_segment_blocks", 6.0D);
        double halfWidth = GameChangeManager.getValue("module_yuji.multi_piercing_blood.ribbon_max_half_width", 0.5D);
        // Non-finite config falls back to defaults. The segment is held to 2–16 blocks and the
        // half width to 0.01–0.5.
        maxSegment = Double.isFinite(segment) ? Math.max(2.0D, Math.min(16.0D, segment)) : 6.0D;
        baseWidth = Double.isFinite(halfWidth) ? Math.max(0.01D, Math.min(0.5D, halfWidth)) : 0.5D;
        maxWidth = baseWidth;
        debug = GameChangeManager.getValue("module_yuji.multi_piercing_blood.debug_log", 0.0D) >= 0.5D;
    }
    void begin(Entity source, int visualStyle, int visualPhase) {
        settings();
        maxWidth = baseWidth;
        entity = source; style = visualStyle; phase = visualPhase; corner = 0; consumer = null; current = null;
        // Clears this entity's writer counters and creates the map that writer looks up.
        if (debug) for (Metrics value : metrics.computeIfAbsent(source, unused -> new LinkedHashMap<>()).values()) value.clear();
    }
    void writer(String name) {
        // Changing writer mid-quad drops the buffered corners and counts one invalid quad.
        if (corner != 0) { if (current != null) current.invalid++; corner = 0; }
        current = debug && entity != null ? metrics.get(entity).computeIfAbsent(name, unused -> new Metrics()) : null;
    }
    void path(int points, double blocks) { if (current != null) { current.sourcePoints = points; current.sourcePath = blocks; } }
    void end() {
        if (corner != 0 && current != null) current.invalid++;
        if (debug && entity != null) {
            long tick = entity.m_9236_().m_46467_();
            for (Map.Entry<String, Metrics> entry : metrics.get(entity).entrySet()) {
                Metrics value = entry.getValue();
                // Idle writers are skipped, and each writer logs at most once per 20 game ticks.
                if (value.quads + value.rejected + value.invalid == 0) continue;
                if (value.logged != Long.MIN_VALUE && tick - value.logged < 20L) continue;
                value.logged = tick;
                JujutsucraftaddonMod.LOGGER.info("[YujiRibbon] renderer={} entity={} style={} phase={} points={} pathBlocks={} drawPathBlocks={} longestSegment={} maxStep={} maxHalfWidth={} alpha={} rejected={} clamped={} invalid={}",
                    entry.getKey(), entity.m_19879_(), style, phase, value.sourcePoints > 0 ? value.sourcePoints : value.quads * 4,
                    value.sourcePath, value.path, value.longest, maxSegment, value.width, value.alpha, value.rejected,
                    value.clamped, value.invalid);
            }
        }
        entity = null; current = null; corner = 0; consumer = null; maxWidth = baseWidth;
    }
    /** Sets the maximum half width for streams from the configured screen-space thickness at the given distance. */
    void streamsDistance(double distance) {
        settings();
        double minimum = GameChangeManager.getValue("module_yuji.multi_piercing_blood.trail_min_screen_half_width", 0.0018D);
        // The screen-space width is computed at distance plus 24 blocks, then held between 0.16
        // and 0.30.
        maxWidth = Math.min(0.30D, Math.max(0.16D, ModuleYujiVisualMath.streamsScreenHalfWidth(distance + 24.0D, minimum)));
    }
    /** Raises the maximum half width to the given body width, capped at 8 blocks. */
    void streamsBodyWidth(double halfWidth) {
        // With base 0.5: 2 gives 2, 12 gives 8, and NaN gives 0.5.
        maxWidth = Math.max(baseWidth, Double.isFinite(halfWidth) ? Math.min(8.0D, Math.max(0.0D, halfWidth)) : baseWidth);
    }
    float width(float value) {
        settings();
        // With maxWidth 0.5, 0.8 becomes 0.5 and −0.1 becomes 0.
        return (float) Math.max(0.0D, Math.min(maxWidth, value));
    }
    boolean segment(double ax, double ay, double az, double bx, double by, double bz, float aw, float bw, float aa, float ba) {
        settings();
        double length = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // Summing first lets any single NaN or infinity make the whole check fail.
        if (!Double.isFinite(ax + ay + az + bx + by + bz + length) || !Float.isFinite(aw + bw + aa + ba)) {
            if (current != null) current.invalid++; return false;
        }
        // Overlong segments are refused, while overwide ones are only counted, because vertex
        // clamps the width later.
        if (length > maxSegment) { if (current != null) current.rejected++; return false; }
        if (current != null && (aw > maxWidth || bw > maxWidth)) current.clamped++;
        return true;
    }
    void vertex(VertexConsumer source, Matrix4f pose, Matrix3f normal, double x, double y, double z,
                float r, float g, float b, float a, float u, float v, int light, float nx, float ny, float nz) {
        settings();
        if (consumer != source) {
            if (corner != 0 && current != null) current.invalid++; // never let one polygon cross writers
            corner = 0; consumer = source;
        }
        // Position and normal are transformed here, so the consumer receives final values and no
        // matrix.
        double[] value = quad[corner++];
        value[0] = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
        value[1] = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
        value[2] = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
        value[3] = r; value[4] = g; value[5] = b; value[6] = a; value[7] = u; value[8] = v; value[9] = light;
        value[10] = normal.m00() * nx + normal.m10() * ny + normal.m20() * nz;
        value[11] = normal.m01() * nx + normal.m11() * ny + normal.m21() * nz;
        value[12] = normal.m02() * nx + normal.m12() * ny + normal.m22() * nz;
        // Nothing is written until the fourth corner arrives.
        if (corner < 4) return;
        corner = 0;
        // Any value that is not finite or is outside float range drops the whole quad.
        for (double[] point : quad) for (int i = 0; i < 13; i++) if (!Double.isFinite(point[i]) || Math.abs(point[i]) > Float.MAX_VALUE) {
            if (current != null) current.invalid++; return;
        }
        double length = 0.0D;
        // Length is the distance from the midpoint of corners 0 and 3 to the midpoint of corners 1
        // and 2, so those pairs are the two ends of the segment.
        for (int i = 0; i < 3; i++) { double center = (quad[0][i] + quad[3][i] - quad[1][i] - quad[2][i]) * 0.5D; length += center * center; }
        length = Math.sqrt(length);
        if (length > maxSegment) { if (current != null) current.rejected++; return; }
        double halfWidth = 0.0D;
        // Edge 0 pairs corners 0 and 3, and edge 1 pairs corners 1 and 2. An end wider than
        // maxWidth shrinks about its midpoint: corners 1.0 apart give half width 0.5, and with
        // maxWidth 0.2 each corner moves to 0.2 from the midpoint.
        for (int edge = 0; edge < 2; edge++) {
            double[] first = quad[edge]; double[] second = quad[3 - edge]; double width = 0.0D;
            for (int i = 0; i < 3; i++) width += (first[i] - second[i]) * (first[i] - second[i]);
            width = Math.sqrt(width) * 0.5D;
            if (width > maxWidth) {
                if (current != null) current.clamped++;
                for (int i = 0; i < 3; i++) {
                    double center = (first[i] + second[i]) * 0.5D;
                    double side = (first[i] - second[i]) * 0.5D * maxWidth / width;
                    first[i] = center + side; second[i] = center - side;
                }
            }
            halfWidth = Math.max(halfWidth, Math.min(width, maxWidth));
        }
        if (current != null) {
            current.quads++; current.path += length; current.longest = Math.max(current.longest, length); current.width = Math.max(current.width, halfWidth);
        }
        // Corners are written in buffered order with the fixed OverlayTexture value.
        for (double[] point : quad) {
            if (current != null) current.alpha = Math.max(current.alpha, point[6]);
            source.m_5483_(point[0], point[1], point[2]).m_6122_(channel(point[3]), channel(point[4]), channel(point[5]), channel(point[6]))
                .m_7421_((float) point[7], (float) point[8]).m_86008_(OverlayTexture.f_118083_)
                .m_85969_((int) point[9]).m_5601_((float) point[10], (float) point[11], (float) point[12]).m_5752_();
        }
    }
    /**
     * Maps 0–1 to 0–255 with rounding and clamping: 0.5 gives 128 and 1.2 gives 255.
     */
    private static int channel(double value) { return Math.max(0, Math.min(255, (int) Math.round(value * 255.0D))); }
}
