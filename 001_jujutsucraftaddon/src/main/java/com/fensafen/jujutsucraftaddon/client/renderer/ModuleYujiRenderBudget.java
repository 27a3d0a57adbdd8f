/*
 * Caps how many quads the Yuji module's client visuals may write each frame, and gathers what they
 * write into shared batches with one batch per render type. At the start of each render tick,
 * frame() resets the counters, discards open batches, rereads the quality settings and counts the
 * visible stream needles. Renderers then call begin, beginStreams or beginRadial on an instance
 * and get consumers through m_6299_. These are Gate wrappers that accept or drop whole quads
 * against the scene's limit and the frame-wide counters. At the AFTER_LEVEL stage, flush() draws
 * each open batch once. Static arrays and counters are shared by every instance, while scene state
 * lives on the instance, so a begin call must come before each scene.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-side quad and material budget for Yuji module visuals. Geometry is batched per render type and drawn once
 * after the level has rendered.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class ModuleYujiRenderBudget implements MultiBufferSource {
    /**
     * MATERIALS, BATCHES and OPEN share one index. Ordinary and stream scenes fill slots 0 to 15
     * in first-use order, and slot 16 is kept for radial scenes.
     */
    private static final RenderType[] MATERIALS = new RenderType[17];
    private static final BufferBuilder[] BATCHES = new BufferBuilder[17];
    /**
     * True while the batch at that index has begun and has not yet been drawn or reset.
     */
    private static final boolean[] OPEN = new boolean[17];
    static { for (int i = 0; i < BATCHES.length; i++) BATCHES[i] = new BufferBuilder(16384); }
    /**
     * Frame-wide cost charged by ordinary scenes. Each quad adds its scene's weight, checked
     * against 6,000, or 3,000 when economical.
     */
    private static int units;
    /**
     * Quads accepted this frame across every kind of scene; read only by the statistics log.
     */
    private static int quads;
    /**
     * Slots registered this frame by non-radial scenes.
     */
    private static int materials;
    /**
     * Batches opened this frame by non-radial scenes, which only open one while this is below 16.
     */
    private static int passes;
    /**
     * Game tick of the last statistics line, so several render ticks within one game tick log only
     * once.
     */
    private static long logged = Long.MIN_VALUE;
    /**
     * A scene can use at most four render types. Any further type gets the overflow gate, whose
     * quads are dropped.
     */
    private final Gate[] gates = new Gate[4];
    private final Gate overflow = new Gate();
    private int count;
    /**
     * Per-scene quad limit, quads written so far in the scene, and the unit cost of each of its
     * quads.
     */
    private int limit;
    private int used;
    private int weight;
    private static boolean economical;
    private static boolean radialDetail;
    /**
     * radialAllowance grows by RADIAL_SCENE_QUADS with each beginRadial, and radialUnits counts
     * radial quads written against it.
     */
    private static int radialUnits;
    private static int radialAllowance;
    /**
     * Scene kind: it picks which counter a quad charges and which limit exhausted applies.
     */
    private boolean radial;
    private boolean streams;
    /**
     * Set to 1 when any stream needle is visible. Ordinary scenes then lose one unit of the cap
     * and three material slots.
     */
    private static int streamsReserved;
    private static int streamsCount;
    private static int streamsQuads;
    private int reservation;
    /** Quad allowance reserved for one radial scene. */
    public static final int RADIAL_SCENE_QUADS = 27008;

    /**
     * The four gates are allocated once and reused by every scene of this instance.
     */
    public ModuleYujiRenderBudget() {
        for (int i = 0; i < gates.length; i++) gates[i] = new Gate();
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only the START phase runs, so the logged numbers describe the frame that just finished.
        if (event.phase != TickEvent.Phase.START) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // At most one statistics line every 100 game ticks.
        if (level != null && level.m_46467_() % 100L == 0L && logged != level.m_46467_() && GameChangeManager.getValue("module_yuji.multi_piercing_blood.debug_log", 0.0D) >= 0.5D) {
            logged = level.m_46467_();
            JujutsucraftaddonMod.LOGGER.info("[YujiVisual] frame quads={} particles=0 draws={} materials={} units={} (server particles logged per tick)", quads, passes, materials, units);
        }
        passes = materials = quads = units = 0; radialAllowance = radialUnits = 0;
        for (int i = 0; i < MATERIALS.length; i++) {
            // A batch still open here is reset rather than drawn, so each frame starts with every
            // slot free.
            if (OPEN[i]) BATCHES[i].m_85730_();
            OPEN[i] = false; MATERIALS[i] = null;
        }
        economical = GameChangeManager.getValue("module_yuji.visual_quality", 1.0D) < 0.5D;
        radialDetail = GameChangeManager.getValue("module_yuji.cut_grid.radial_full_detail", 1.0D) >= 0.5D;
        streamsReserved = streamsCount = streamsQuads = 0;
        // Counts stream needles that will draw this frame; the count divides streamsQuadCap in
        // streamsAllowance.
        if (level != null) for (Entity entity : level.m_104735_()) {
            if (entity instanceof ModuleYujiBloodNeedleEntity streams && streams.isStreamsVisual() && streams.isVisualEnabled() && streams.getVisualIntensity() > 0.0F && visibleStreams(streams)) streamsCount++;
        }
        // Keep part of the shared budget for streams whenever any are visible.
        streamsReserved = streamsCount > 0 ? 1 : 0;
    }
    /**
     * Running after the whole level lets every scene of the frame share one draw per material.
     */
    @SubscribeEvent
    public static void endWorld(RenderLevelStageEvent event) { if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) flush(); }

    /** Draws and closes every open batch. */
    public static void flush() {
        // Registered but unopened slots are skipped.
        for (int i = 0; i < MATERIALS.length; i++) if (OPEN[i]) {
            MATERIALS[i].m_276775_(BATCHES[i], VertexSorting.f_276450_);
            OPEN[i] = false;
        }
    }

    /** Distance LOD from a squared distance; economical quality always uses the lowest level. */
    public static int lod(double distance) {
        // Squared-distance thresholds: below 576 (24 blocks) gives level 0, below 4,096 (64
        // blocks) gives 1, else 2. For example, 30 blocks gives 900, which is level 1.
        return economical ? 2 : distance < 576.0D ? 0 : distance < 4_096.0D ? 1 : 2;
    }
    /**
     * Other entities must be within 128 blocks (squared 16,384) and the frame's units must still
     * be under the cap, so later entities are culled once earlier ones used up the budget.
     */
    public static boolean visible(Entity entity) {
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Stream needles use their own render distance and are not limited by the shared unit budget.
        if (entity instanceof ModuleYujiBloodNeedleEntity needle && needle.isStreamsVisual()) return visibleStreams(needle);
        return !entity.m_20145_() && entity.m_20238_(camera) < 16_384.0D && units < (economical ? 3_000 : 6_000);
    }

    private static boolean visibleStreams(ModuleYujiBloodNeedleEntity body) {
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The range is squared to compare it with the squared distance.
        double range = ModuleYujiBloodNeedleEntity.streamsRenderDistance();
        return !body.m_20145_() && body.m_20238_(camera) < range * range;
    }

    public MultiBufferSource beginStreams(MultiBufferSource source, double distance) {
        // begin resets the scene, then limit and weight are overwritten. Stream quads cost one
        // each and are charged to streamsQuads, not units.
        this.begin(source, distance, 240, 160, 40);
        streams = true;
        weight = 1;
        // Each visible stream gets an equal share of the streams quad cap.
        limit = streamsAllowance();
        reservation = 0;
        return this;
    }
    public void finishStreams() { reservation = 0; streams = false; }
    public static int streamsQuadCap() { return Math.max(2_000, Math.min(24_000, GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.streams_quad_cap", 12_000))); }
    /**
     * With the default cap of 12,000 and three visible streams, each gets 4,000 quads. With none
     * visible, the divisor is 1.
     */
    private static int streamsAllowance() { return streamsQuadCap() / Math.max(1, streamsCount); }
    /** Keeps 108 quads of overhead and splits the rest into three. */
    public static int streamsSegmentAllowance() { return Math.max(1, Math.min(4_096, (streamsAllowance() - 108) / 3)); }
    /**
     * Segment count for a path of the given length: a LOD-based step bounded by the configured trail length, but never
     * fewer than needed to keep segments under the safe segment size, all within the per-stream allowance.
     */
    public static int streamsSegments(double fullPath, int qualityLod) {
        // Step length is 0.5, 1 or 2 blocks for LOD 0, 1 or 2.
        int byGeometry = (int) Math.ceil(fullPath / (qualityLod == 0 ? 0.5D : qualityLod == 1 ? 1.0D : 2.0D));
        int fixedCap = qualityLod == 2 ? 80 : 320;
        double configuredLength = Math.max(4.0D, Math.min(256.0D, GameChangeManager.getValue("module_yuji.multi_piercing_blood.trail_length_blocks", 160.0D)));
        int byConfiguredLength = (int) Math.ceil(configuredLength / (qualityLod == 0 ? 0.5D : qualityLod == 1 ? 1.0D : 2.0D));
        byGeometry = Math.min(byGeometry, byConfiguredLength);
        // Stay at 65% of the ribbon guard's maximum segment length so segments are not rejected.
        double safeSegment = Math.max(0.5D, GameChangeManager.getValue("module_yuji.multi_piercing_blood.ribbon_max_segment_blocks", 6.0D) * 0.65D);
        int safeGeometry = (int) Math.ceil(fullPath / safeSegment);
        // A 40-block path at LOD 0 with defaults gives byGeometry 80 (under the configured 320),
        // and fixedCap 320 keeps it at 80. safeGeometry is ceil(40 / 3.9) = 11, and the larger
        // value, 80, is then limited by (4,000 − 108) / 3 = 1,297 and 4,096.
        return Math.max(1, Math.min(4_096, Math.min(Math.max(safeGeometry, Math.min(fixedCap, byGeometry)), Math.max(1, (streamsAllowance() - 108) / 3))));
    }

    public static boolean radialFullDetail() { return !economical && radialDetail; }
    /**
     * Same 128-block test as visible, without the unit check, because radial scenes are budgeted
     * by radialAllowance.
     */
    public static boolean visibleRadial(Entity entity) {
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        return !entity.m_20145_() && entity.m_20238_(camera) < 16_384.0D;
    }
    /** Starts a radial scene and adds its fixed allowance to this frame's radial budget. */
    public MultiBufferSource beginRadial(MultiBufferSource source) {
        used = 0; count = 0; radial = true; streams = false; reservation = 0;
        // Each radial scene enlarges the frame's shared radial pool, so quads an earlier radial
        // scene left unused stay available.
        limit = RADIAL_SCENE_QUADS; weight = 1; radialAllowance += RADIAL_SCENE_QUADS; return this;
    }

    public MultiBufferSource begin(MultiBufferSource source, double distance, int near, int middle, int far) {
        // Only per-scene counters are cleared; the frame-wide counters keep accumulating.
        radial = false; streams = false; reservation = 0; used = 0; count = 0;
        int level = lod(distance);
        limit = level == 0 ? near : level == 1 ? middle : far;
        // Farther quads cost more of the shared unit budget.
        weight = level == 0 ? 1 : level == 1 ? 2 : 5;
        return this;
    }

    public boolean exhausted() {
        // A stream stops at its own share or once all streams together reach the cap.
        if (streams) return used >= limit || streamsQuads >= streamsQuadCap();
        // Ordinary scenes stop when the next quad's weight would pass the cap minus the stream
        // reservation. Example: cap 6,000, one unit reserved, units 5,996 and weight 5 give 6,001
        // > 5,999, so the scene is exhausted.
        return used >= limit || (radial ? radialUnits + 1 > radialAllowance
                : units + weight > (economical ? 3_000 : 6_000) - streamsReserved + (streams ? reservation : 0));
    }

    public int remainingQuads() {
        // Ordinary scenes turn units into quads by dividing by weight: units 5,000 at weight 2
        // leave (6,000 − 5,000) / 2 = 500. That figure is then capped by the scene's own remaining
        // limit.
        int global = streams ? streamsQuadCap() - streamsQuads
                : radial ? radialAllowance - radialUnits
                : ((economical ? 3_000 : 6_000) - streamsReserved - units) / weight;
        return Math.max(0, Math.min(limit - used, global));
    }

    @Override public VertexConsumer m_6299_(RenderType renderType) {
        // Repeated requests for one type return the same gate, so its corner count stays in step
        // with the quads written.
        for (int i = 0; i < count; i++) if (gates[i].type == renderType) return this.gates[i];
        // The denied overflow gate drops everything written to it.
        if (count == gates.length) return overflow.deny();
        // Resetting corner lets the first vertex decide whether the quad is emitted.
        Gate gate = gates[count++]; gate.type = renderType; gate.corner = 0;
        // Radial scenes use the last slot exclusively.
        if (radial) {
            // Slot 16 holds one render type per frame, and a radial scene asking for another type
            // gets a gate that drops everything. Radial batches are not counted in passes.
            int slot = 16; boolean known = MATERIALS[slot] == null || MATERIALS[slot] == renderType;
            if (known && !OPEN[slot]) { MATERIALS[slot] = renderType; BATCHES[slot].m_166779_(renderType.m_173186_(), renderType.m_110508_()); OPEN[slot] = true; }
            gate.allowed = known; gate.target = known ? BATCHES[slot] : null; return gate;
        }
        int slot = -1; for (int i = 0; i < materials; i++) if (MATERIALS[i] == renderType) slot = i;
        // While streams are visible, other callers leave the last material slots free for them.
        int materialLimit = streamsReserved > 0 && !streams ? 13 : 16;
        if (slot < 0 && materials < materialLimit) { slot = materials; MATERIALS[materials++] = renderType; }
        // Materials beyond the cap draw nothing.
        boolean known = slot >= 0 && (OPEN[slot] || passes < 16);
        // Opening a batch counts as one draw pass.
        if (known && !OPEN[slot]) {
            BATCHES[slot].m_166779_(renderType.m_173186_(), renderType.m_110508_()); OPEN[slot] = true; passes++;
        }
        gate.allowed = known; gate.target = known ? BATCHES[slot] : null;
        return gate;
    }

    /** The whole quad is accepted or rejected at its first vertex, so no partial quad is ever written. */
    private final class Gate implements VertexConsumer {
        /**
         * emit is decided at corner 0 and held for the remaining three vertices; target is null
         * when the gate was refused.
         */
        RenderType type; VertexConsumer target; int corner; boolean emit; boolean allowed;
        Gate deny() { allowed = false; return this; }
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            if (corner == 0) {
                // exhausted is checked once per quad, so the budget never cuts a quad in half.
                emit = allowed && !exhausted();
                // One quad is charged to the scene and to the counter for its kind.
                if (emit) { used++; quads++; if (radial) radialUnits++; else if (streams) streamsQuads++; else units += weight; }
            }
            if (emit) target.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { if (emit) target.m_6122_(r, g, b, a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { if (emit) target.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { if (emit) target.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { if (emit) target.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float nx, float ny, float nz) { if (emit) target.m_5601_(nx, ny, nz); return this; }
        /**
         * The pose matrix is applied as an affine transform, and the result goes through the plain
         * position method so budgeting still runs.
         */
        @Override public VertexConsumer m_252986_(Matrix4f p, float x, float y, float z) {
            return m_5483_(p.m00() * x + p.m10() * y + p.m20() * z + p.m30(),
                           p.m01() * x + p.m11() * y + p.m21() * z + p.m31(),
                           p.m02() * x + p.m12() * y + p.m22() * z + p.m32()); }
        @Override public VertexConsumer m_252939_(Matrix3f n, float x, float y, float z) {
            return m_5601_(n.m00() * x + n.m10() * y + n.m20() * z,
                           n.m01() * x + n.m11() * y + n.m21() * z,
                           n.m02() * x + n.m12() * y + n.m22() * z); }
        /**
         * The corner advances even when nothing is emitted and wraps to 0 after four calls, so the
         * next quad is judged afresh.
         */
        @Override public void m_5752_() { if (emit) target.m_5752_(); corner = (corner + 1) & 3; }
        /**
         * Forwarded whenever a target exists, regardless of emit.
         */
        @Override public void m_7404_(int r, int g, int b, int a) { if (target != null) target.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { if (target != null) target.m_141991_(); }
    }
}
