/*
 * Draws a world-space glass sheet for each live surface entity of style 3, and animates it through
 * forming, cracking, shattering and an expanding ring. `render` only queues sheets into `PENDING`.
 * Each frame the AFTER_SKY stage resets the per-frame state, AFTER_CUTOUT_BLOCKS blits the main
 * colour buffer into `original`, and AFTER_LEVEL drains the queue and builds face and edge
 * triangles. A weakly keyed `Scene` per sheet keeps its mesh and the pose frozen at the strike.
 * `Basis` maps normalized sheet coordinates to world points. GL state is captured before and
 * restored after every GL-touching step, and `last` records the outcome of the latest draw
 * attempt.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.UroShatterAutoCapture;
import com.fensafen.jujutsucraftaddon.client.shader.UroSkyDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroShatterVisualGeometry;
import com.fensafen.jujutsucraftaddon.util.UroTibGlassGeometry;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class UroShatterWorldMesh {
    /**
     * Per-sheet cache, created lazily in draw; besides the weak keys, prune removes entries whose
     * sheet is removed or belongs to another level.
     */
    private static final Map<UroSkySurfaceEntity, Scene> SCENES = new WeakHashMap<>();
    /**
     * Insertion-ordered, duplicate-free queue of sheets handed in by render during the current
     * frame; AFTER_SKY empties it and draw drains it.
     */
    private static final Set<UroSkySurfaceEntity> PENDING = new LinkedHashSet<>();
    /**
     * Reused builders with a 1 << 20 = 1,048,576 byte initial size; faces and edge ribbons stay
     * separate because faces are submitted in mode 0 or 1 while edges always use mode 1.
     */
    private static final BufferBuilder FACES = new BufferBuilder(1 << 20);
    private static final BufferBuilder EDGES = new BufferBuilder(1 << 20);
    /**
     * Copy of the main target's colour taken during the frame and bound as SceneSampler; it is
     * reallocated when the main target's size changes and released by clear.
     */
    private static RenderTarget original;
    private static ShaderInstance shader;
    /**
     * Uniform handles filled by the shader registration callback; shaderReady requires every one
     * of them to be non-null.
     */
    private static Uniform viewProjection;
    private static Uniform viewport;
    private static Uniform mode;
    private static Uniform nearFade;
    private static Uniform centerClear;
    private static Uniform strength;
    private static ClientLevel world;
    /**
     * Incremented at each AFTER_SKY; snapshotFrame equals it only after a successful blit in the
     * same frame, and -1 means no snapshot yet.
     */
    private static long frame;
    private static long snapshotFrame = -1L;
    private static long calls;
    /**
     * Once an exception sets this, snapshots stop and sheets fall back to plain glass until clear
     * resets it.
     */
    private static boolean snapshotFailed;
    /**
     * Roll from the last camera-angle event, applied when rebuilding the view rotation;
     * projectionY holds |m11| of the projection, floored at 0.01, for converting a screen-size cap
     * into a world width.
     */
    private static float cameraRoll;
    private static float projectionY;
    /**
     * Diagnostics of the latest draw attempt; reset to the empty value at the start of every
     * frame.
     */
    private static Diagnostics last = emptyDiagnostics();

    private UroShatterWorldMesh() {
    }

    /**
     * Summary of one draw attempt: which sheet, which phase, element counts and a fallback reason;
     * early-exit paths report zero counts plus a reason string.
     */
    public record Diagnostics(int sceneId, long frameId, String phase, double castAge, double breakAge,
                              int triangles, int crackSegments, int shardCells, int ringSegments,
                              boolean currentHands, boolean sceneSampled, String fallback,
                              boolean postShatter, boolean strikeHandsFrozen, boolean strikeCenterClamped,
                              Vec3 strikeCenter, Vec3 crackOrigin) {
    }

    /**
     * Sentinel meaning no attempt this frame: ids and ages are -1, counts are zero and vectors are
     * null.
     */
    private static Diagnostics emptyDiagnostics() {
        return new Diagnostics(-1, 0, "NONE", -1, -1, 0, 0, 0, 0,
                false, false, "none", false, false, false, null, null);
    }

    public static Diagnostics diagnostics() {
        return last;
    }

    public static long renderCalls() {
        return calls;
    }

    /**
     * Prunes first so the count excludes removed sheets and reflects a level change.
     */
    public static int cachedScenes() {
        prune();
        return SCENES.size();
    }

    public static boolean shaderReady() {
        return shader != null && viewProjection != null && viewport != null && mode != null
                && nearFade != null && centerClear != null && strength != null;
    }

    /**
     * True only when the blit succeeded during the current frame; AFTER_SKY sets snapshotFrame to
     * -1, so a copy from an earlier frame never counts.
     */
    public static boolean snapshotReady() {
        return original != null && snapshotFrame == frame;
    }

    /**
     * Per-sheet state kept across frames. The seed is the hash of sheet.m_20148_() and feeds the
     * mesh and the shard noise. Every strike* field stays null until the first break frame; from
     * then on Basis uses those fields instead of the live entity pose. The mesh is replaced once,
     * by retarget, at that moment.
     */
    private static final class Scene {
        final int seed;
        UroTibGlassGeometry.Mesh mesh;
        Vec3 frozenLeft;
        Vec3 frozenRight;
        Vec3 strikeSheetOrigin;
        Vec3 strikeRightAxis;
        Vec3 strikeUp;
        Vec3 strikeNormal;
        Vec3 strikeCenter;
        UroTibGlassGeometry.Point fractureOrigin;
        boolean strikeHandsFrozen;
        boolean strikeCenterClamped;
        boolean strikeMeshUnavailable;
        List<Vec3> groundRing;

        Scene(UroSkySurfaceEntity sheet) {
            seed = sheet.m_20148_().hashCode();
            mesh = UroTibGlassGeometry.create(seed);
        }
    }

    /**
     * Only queues the sheet; nothing is drawn here, and the queued sheets are drawn at the
     * AFTER_LEVEL stage. The set ignores a repeat call for the same sheet within a frame.
     */
    static void render(UroSkySurfaceEntity sheet, float partial, PoseStack pose,
                       MultiBufferSource buffers) {
        if (sheet.style() == 3 && !sheet.m_213877_()) {
            PENDING.add(sheet);
        }
    }

    /**
     * Drops all cached scenes and queued sheets, resets the snapshot failure latch and frees the
     * snapshot target. World is set to null, so the next prune adopts the current level.
     */
    public static void clear() {
        SCENES.clear();
        PENDING.clear();
        world = null;
        snapshotFrame = -1;
        snapshotFailed = false;
        last = emptyDiagnostics();
        if (original != null) {
            original.m_83930_();
            original = null;
        }
    }

    /**
     * A level change is detected by identity; clear() runs before world is reassigned, because
     * clear sets world to null. Sheets that are removed or belong to another level are then
     * dropped from both collections.
     */
    private static void prune() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            clear();
            world = level;
        }
        SCENES.keySet()
                .removeIf(sheet -> sheet.m_213877_() || sheet.m_9236_() != level);
        PENDING.removeIf(sheet -> sheet.m_213877_() || sheet.m_9236_() != level);
    }

    /**
     * Lets snapshot skip the blit unless some live style-3 sheet lies within 96 blocks of the
     * camera; 96 * 96 = 9216 is compared with the squared distance.
     */
    private static boolean anyScene(Minecraft mc) {
        if (mc.f_91073_ == null) {
            return false;
        }
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof UroSkySurfaceEntity sheet && !sheet.m_213877_()
                    && sheet.style() == 3
                    && sheet.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 96 * 96) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the main framebuffer's colour into `original` for the shader to sample. It is skipped
     * when no sheet is near, after an earlier failure, or while a shader pack is active.
     * Framebuffer and texture bindings change here, so the saved state is restored in finally.
     */
    private static void snapshot() {
        Minecraft mc = Minecraft.m_91087_();
        if (!anyScene(mc)) {
            return;
        }
        if (snapshotFailed || UroSkyDistortionEffect.shaderPackActive()) {
            return;
        }
        SavedState saved = SavedState.capture();
        try {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            RenderTarget main = mc.m_91385_();
            // Reallocate when missing or when the main target's width or height differ, for
            // example after a window resize.
            if (original == null || original.f_83915_ != main.f_83915_
                    || original.f_83916_ != main.f_83916_) {
                if (original != null) {
                    original.m_83930_();
                }
                original = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                original.m_83949_();
            }
            // Same source and destination rectangle, so the blit is a 1:1 copy and nearest
            // filtering only moves pixels.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, original.f_83920_);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // Marks the copy as valid for this frame only; draw checks this through snapshotReady.
            snapshotFrame = frame;
        } catch (RuntimeException error) {
            snapshotFailed = true;
            JujutsucraftaddonMod.LOGGER.warn(
                    "A147 scene colour unavailable; world glass fallback active", error);
        } finally {
            saved.restore();
        }
    }

    /**
     * Draws every queued sheet once. The queue is copied and then emptied, so the loop walks a
     * fixed list and the next frame starts empty.
     */
    private static void draw(RenderLevelStageEvent event) {
        prune();
        if (world == null) {
            return;
        }
        List<UroSkySurfaceEntity> scenes = List.copyOf(PENDING);
        PENDING.clear();
        for (UroSkySurfaceEntity sheet : scenes) {
            draw(sheet, event);
        }
    }

    private static void draw(UroSkySurfaceEntity sheet, RenderLevelStageEvent event) {
        // Ages are in ticks including the partial tick. breakAge is -1 unless the sheet is in
        // phase 2, and every later check treats a negative breakAge as "not broken yet".
        double castAge = (double) (world.m_46467_() - sheet.castStart()) + event.getPartialTick();
        double breakAge = sheet.phase() == 2
                ? (double) (world.m_46467_() - sheet.phaseStart()) + event.getPartialTick() : -1;
        UroShatterVisualGeometry.Profile profile = profile(sheet);
        String phase = UroShatterVisualGeometry.phase(castAge, breakAge, profile,
                sheet.shatterVisualValue("rise_ticks")).name();
        // In phase 3, or once the break is older than visualTicks, nothing is drawn and last keeps
        // its empty value.
        if (sheet.phase() == 3
                || breakAge >= profile.visualTicks()) {
            return;
        }
        if (!shaderReady()) {
            last = new Diagnostics(sheet.m_19879_(), frame, phase, castAge, breakAge,
                    0, 0, 0, 0, false, false, "core-unavailable",
                    false, false, false, null, null);
            return;
        }
        // Drawing needs the owner to resolve to a client player, whose hand anchors shape the
        // surface.
        if (!(world.m_6815_(sheet.ownerId()) instanceof AbstractClientPlayer owner)) {
            return;
        }
        Scene scene = SCENES.computeIfAbsent(sheet, Scene::new);
        UroFoldHandAnchors.Snapshot hands = UroFoldHandAnchors.snapshot(owner);
        // Building the Basis has a side effect: on the first break frame it freezes the strike
        // pose into the scene, so the two checks below must come after it.
        Basis basis = new Basis(sheet, event.getPartialTick(), profile, scene, hands, castAge, breakAge);
        // Broken but no hands were ever captured, so there is no strike pose to build the fracture
        // from.
        if (breakAge >= 0 && !scene.strikeHandsFrozen) {
            last = new Diagnostics(sheet.m_19879_(), frame, phase, castAge, breakAge,
                    0, 0, 0, 0, false, false, "strike-hands-unavailable",
                    false, false, false, null, null);
            return;
        }
        // Retargeting the mesh failed at the strike; this sheet reports the reason instead of
        // drawing for the rest of its life.
        if (scene.strikeMeshUnavailable) {
            last = new Diagnostics(sheet.m_19879_(), frame, phase, castAge, breakAge,
                    0, 0, 0, 0, hands != null, false, "strike-fracture-unavailable",
                    false, true, scene.strikeCenterClamped, scene.strikeCenter, null);
            return;
        }
        // Scene sampling needs a snapshot from this frame and no shader pack. Otherwise the reason
        // is recorded, for example "scene-unavailable-glass;strike-center-outside-sheet" when the
        // contact point was also clamped.
        boolean sampled = snapshotReady() && !UroSkyDistortionEffect.shaderPackActive();
        String fallback = sampled ? "none"
                : UroSkyDistortionEffect.shaderPackActive() ? "shaderpack-glass" : "scene-unavailable-glass";
        if (scene.strikeCenterClamped) {
            fallback += ";strike-center-outside-sheet";
        }
        // Rebuilds a rotation-only view (roll about Z, pitch about X, yaw + 180 about Y) and
        // multiplies it into the projection. The matrix has no translation, which is why vertex()
        // emits positions relative to the camera.
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack view = new PoseStack();
        view.m_252781_(Axis.f_252403_.m_252977_(cameraRoll));
        view.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
        view.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        Matrix4f vp = new Matrix4f(event.getProjectionMatrix()).mul(view.m_85850_().m_252922_());
        projectionY = Math.max(0.01F, Math.abs(event.getProjectionMatrix().m11()));
        // A non-finite matrix aborts before any GL state is touched.
        if (!vp.isFinite()) {
            return;
        }
        SavedState saved = SavedState.capture();
        // Ego view: the owner is the camera entity and the camera type's m_90612_() check passes;
        // only then does the shader receive a non-zero centre-clear value.
        boolean ego = Minecraft.m_91087_().m_91288_() == owner
                && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
        int triangles = 0;
        int crackSegments = 0;
        int shardCells = 0;
        int ringSegments = 0;
        // Hooks for frame capture are enabled by the JVM system property jjkur.a147capture.
        boolean capture = Boolean.getBoolean("jjkur.a147capture");
        try {
            // Binds the main target for writing before any drawing.
            Minecraft.m_91087_().m_91385_().m_83947_(false);
            if (capture) {
                UroShatterAutoCapture.beforeMesh(sheet, event);
            }
            // Both builders take plain triangles in the f_85815_ format; every quad, ribbons
            // included, is emitted as two triangles.
            FACES.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            EDGES.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            boolean shards = breakAge >= profile.shatterTick();
            // Fade is 1 before the break and before shatterTick. After that it falls linearly to 0
            // over visualTicks - shatterTick ticks, with a floor of 1 tick. Example: shatterTick
            // 20, visualTicks 60, breakAge 30 gives 1 - 10/40 = 0.75.
            float fade = breakAge < 0 ? 1.0F
                    : (float) Math.max(0.0, 1.0 - Math.max(0.0, breakAge - profile.shatterTick())
                    / Math.max(1.0, profile.visualTicks() - profile.shatterTick()));
            // Once shattered, each cell becomes a flying slab with outline ribbons; before that,
            // each cell is a flat panel that tensionFace may pin to the hands.
            for (UroTibGlassGeometry.Cell cell : scene.mesh.cells()) {
                Vec3 a = basis.point(cell.a());
                Vec3 b = basis.point(cell.b());
                Vec3 c = basis.point(cell.c());
                if (shards) {
                    // Corners move in sheet-local space according to the time since the shatter
                    // tick and are then mapped back to world space.
                    double age = breakAge - profile.shatterTick();
                    UroShatterVisualGeometry.Point center = basis.local(cell.x(), cell.y());
                    a = basis.world(UroShatterVisualGeometry.shardPoint(basis.local(cell.a()),
                            center, cell, scene.seed, (float) basis.halfWidth, age, profile));
                    b = basis.world(UroShatterVisualGeometry.shardPoint(basis.local(cell.b()),
                            center, cell, scene.seed, (float) basis.halfWidth, age, profile));
                    c = basis.world(UroShatterVisualGeometry.shardPoint(basis.local(cell.c()),
                            center, cell, scene.seed, (float) basis.halfWidth, age, profile));
                    // Each corner is pulled 4% of the way toward the centroid, which leaves
                    // visible gaps between neighbouring shards.
                    double inset = 0.04;
                    Vec3 middle = a.m_82549_(b).m_82549_(c).m_82490_(1.0 / 3.0);
                    a = a.m_165921_(middle, inset);
                    b = b.m_165921_(middle, inset);
                    c = c.m_165921_(middle, inset);
                    float alpha = (float) sheet.shatterVisualValue("glass_alpha") * fade;
                    // The face normal is scaled to half of glass_thickness and applied both ways,
                    // giving a slab whose full depth is the thickness.
                    Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_()
                            .m_82490_(sheet.shatterVisualValue("glass_thickness") * 0.5);
                    Vec3 aa = a.m_82549_(normal);
                    Vec3 bb = b.m_82549_(normal);
                    Vec3 cc = c.m_82549_(normal);
                    Vec3 ab = a.m_82546_(normal);
                    Vec3 bc = b.m_82546_(normal);
                    Vec3 cd = c.m_82546_(normal);
                    // Front face at full alpha, back face with reversed winding at half alpha, and
                    // three side walls of two triangles each: up to 8 triangles per shard.
                    triangles += face(FACES, aa, bb, cc, camera, alpha, sampled, scene.seed, cell.id());
                    triangles += face(FACES, cd, bc, ab, camera, alpha * 0.5F, sampled, scene.seed, cell.id());
                    triangles += wall(FACES, aa, bb, ab, bc, camera, alpha * 0.5F, sampled, scene.seed, cell.id());
                    triangles += wall(FACES, bb, cc, bc, cd, camera, alpha * 0.5F, sampled, scene.seed, cell.id());
                    triangles += wall(FACES, cc, aa, cd, ab, camera, alpha * 0.5F, sampled, scene.seed, cell.id());
                    shardCells++;
                    for (Vec3[] edge : new Vec3[][]{{a, b}, {b, c}, {c, a}}) {
                        ribbon(EDGES, edge[0], edge[1], camera, sheet.shatterVisualValue("edge_width"),
                                fade * 0.8F, 0xF5FCFF, sheet, vp);
                    }
                    continue;
                }
                // Intact panels use plane_alpha when the scene is sampled, and a fixed faint 0.10
                // in the glass fallback.
                float alpha = (float) (sampled ? sheet.shatterVisualValue("plane_alpha") : 0.10);
                triangles += tensionFace(FACES, a, b, c, cell, basis, camera, alpha, sampled, scene.seed);
            }
            if (!shards) {
                // Crack edges appear once their arrival value is at most the crack progress. Each
                // edge gets a wide faint blue halo (1.8x) under a white core. The width factor is
                // 0.55 + 0.55 * strength, so a strength of 0.5 gives 0.825 times crack_width.
                if (breakAge >= profile.crackTick()) {
                    double progress = UroShatterVisualGeometry.crackProgress(breakAge, profile);
                    for (UroTibGlassGeometry.Edge edge : scene.mesh.edges()) {
                        if (edge.arrival() > progress) {
                            continue;
                        }
                        Vec3 a = basis.point(edge.a());
                        Vec3 b = basis.point(edge.b());
                        double width = sheet.shatterVisualValue("crack_width") * (0.55 + 0.55 * edge.strength());
                        ribbon(EDGES, a, b, camera, width * 1.8, 0.30F, 0x8BC8EF, sheet, vp);
                        ribbon(EDGES, a, b, camera, width, 0.95F, 0xFFFFFF, sheet, vp);
                        crackSegments++;
                    }
                } else {
                    // Before cracking, five crease lines fan out from each palm. They are spaced
                    // 0.36 rad apart, spanning ±0.72 rad, centred on angle π for the left hand and
                    // 0 for the right. Each outer end lies gripReach away in local units; it is
                    // normalized by the half extents and passed through point(x, y), so it follows
                    // the deformed surface.
                    for (int hand = 0; hand < 2; hand++) {
                        UroShatterVisualGeometry.Point palm = hand == 0 ? basis.left : basis.right;
                        if (palm == null) {
                            continue;
                        }
                        Vec3 grip = basis.world(palm);
                        for (int crease = 0; crease < 5; crease++) {
                            double angle = (crease - 2) * 0.36 + (hand == 0 ? Math.PI : 0.0);
                            UroShatterVisualGeometry.Point remote = new UroShatterVisualGeometry.Point(
                                    palm.x() + Math.cos(angle) * profile.gripReach(),
                                    palm.y() + Math.sin(angle) * profile.gripReach(), 0);
                            double x = remote.x() / basis.halfWidth;
                            double y = remote.y() / basis.halfHeight;
                            ribbon(EDGES, basis.point(x, y), grip, camera,
                                    sheet.shatterVisualValue("edge_width"), 0.65F, 0xDDF6FF, sheet, vp);
                        }
                    }
                    // Rim outline on the unit circle in normalized coordinates, which maps to the
                    // sheet's elliptical edge. Segments 0, 9, 18, …, 63 are skipped, leaving 56 of
                    // 64 drawn with 8 gaps.
                    for (int segment = 0; segment < 64; segment++) {
                        if (segment % 9 == 0) {
                            continue;
                        }
                        double a = segment * Math.PI * 2.0 / 64.0;
                        double b = (segment + 1) * Math.PI * 2.0 / 64.0;
                        ribbon(EDGES, basis.point(Math.cos(a), Math.sin(a)),
                                basis.point(Math.cos(b), Math.sin(b)), camera,
                                sheet.shatterVisualValue("edge_width"), 0.40F, 0xDEF5FF, sheet, vp);
                    }
                }
            }
            // The shock ring is lifted 0.12 along the normal. Its radius grows from 0.45 to 1.25
            // halfWidth as progress goes from 0 to 1, while alpha falls from 1 to 0.
            if (breakAge >= profile.ringTick()) {
                double progress = UroShatterVisualGeometry.ringProgress(breakAge, profile);
                float alpha = (float) (1.0 - progress);
                double radius = basis.halfWidth * (0.45 + 0.80 * progress);
                for (int segment = 0; segment < 80; segment++) {
                    double a = segment * Math.PI * 2.0 / 80.0;
                    double b = (segment + 1) * Math.PI * 2.0 / 80.0;
                    Vec3 from = basis.world(new UroShatterVisualGeometry.Point(
                            Math.cos(a) * radius, Math.sin(a) * radius, 0.12));
                    Vec3 to = basis.world(new UroShatterVisualGeometry.Point(
                            Math.cos(b) * radius, Math.sin(b) * radius, 0.12));
                    ribbon(EDGES, from, to, camera, sheet.shatterVisualValue("ring_width"),
                            alpha, 0xF9FFFF, sheet, vp);
                    ringSegments++;
                }
                // Ground raycasts run once per scene, at the first ring frame, and the result is
                // reused afterwards.
                if (scene.groundRing == null) {
                    scene.groundRing = groundRing(sheet);
                }
                // The index wraps with modulo to close the loop. A segment is skipped when either
                // end missed the ground or its ends differ by more than 1.5 blocks in height, so
                // the ring does not bridge drops.
                for (int segment = 0; segment < scene.groundRing.size(); segment++) {
                    Vec3 from = scene.groundRing.get(segment);
                    Vec3 to = scene.groundRing.get((segment + 1) % scene.groundRing.size());
                    if (from == null || to == null || Math.abs(from.f_82480_ - to.f_82480_) > 1.5) {
                        continue;
                    }
                    ribbon(EDGES, from, to, camera,
                            sheet.shatterVisualValue("ring_width") * (1.0 - 0.60 * progress),
                            alpha * 0.90F, 0xDDF5FF, sheet, vp);
                    ringSegments++;
                }
            }
            // Uniforms must be set before the buffers are submitted. Faces use mode 0 when the
            // scene was sampled and mode 1 otherwise; edges always use mode 1.
            setup(sheet, vp, ego);
            submit(FACES, sampled ? 0 : 1);
            submit(EDGES, 1);
            calls++;
            // currentHands is true only when the hand snapshot belongs to the anchors' current
            // frame; crackOrigin is the world position of the retargeted fracture origin, when
            // there is one.
            last = new Diagnostics(sheet.m_19879_(), frame, phase, castAge, breakAge,
                    triangles, crackSegments, shardCells, ringSegments,
                    hands != null && hands.frame() == UroFoldHandAnchors.frameId(), sampled, fallback,
                    false, scene.strikeHandsFrozen, scene.strikeCenterClamped, scene.strikeCenter,
                    scene.fractureOrigin == null ? null : basis.point(scene.fractureOrigin));
            if (capture) {
                UroShatterAutoCapture.afterMesh(sheet, event);
            }
        } finally {
            // Runs even when building or submitting throws, so later rendering sees the original
            // blend, depth, framebuffer, texture and program state.
            saved.restore();
        }
    }

    /**
     * Draws one intact cell, possibly split at the hands. Vertices carry normalized panel
     * coordinates for the containment test and world points for drawing. Each palm is converted to
     * panel coordinates by dividing by the half extents scaled by 0.06 + 0.94 * formation.
     * Example: halfWidth 4 and formation 0.5 give a divisor of 2.12, so palm.x 1.06 becomes 0.5.
     * The first triangle containing the palm is replaced by three triangles meeting at the palm's
     * world position, which pins the panel to the hand.
     */
    private static int tensionFace(BufferBuilder out, Vec3 a, Vec3 b, Vec3 c,
                                   UroTibGlassGeometry.Cell cell, Basis basis, Vec3 camera,
                                   float alpha, boolean sampled, int seed) {
        List<PanelTriangle> triangles = new ArrayList<>();
        triangles.add(new PanelTriangle(
                new PanelVertex(cell.a().x(), cell.a().y(), a),
                new PanelVertex(cell.b().x(), cell.b().y(), b),
                new PanelVertex(cell.c().x(), cell.c().y(), c)));
        for (UroShatterVisualGeometry.Point palm : new UroShatterVisualGeometry.Point[]{
                basis.left, basis.right}) {
            if (palm == null) {
                continue;
            }
            double scale = 0.06 + 0.94 * basis.formation;
            double x = palm.x() / Math.max(0.001, basis.halfWidth * scale);
            double y = palm.y() / Math.max(0.001, basis.halfHeight * scale);
            // The list grows while it is being searched, but the break right after the split stops
            // the loop, so each palm splits at most one triangle; the second palm may split a
            // piece left by the first.
            for (int index = 0; index < triangles.size(); index++) {
                PanelTriangle triangle = triangles.get(index);
                if (!inside(x, y, triangle)) {
                    continue;
                }
                PanelVertex grip = new PanelVertex(x, y, basis.world(palm));
                triangles.remove(index);
                triangles.add(new PanelTriangle(triangle.a(), triangle.b(), grip));
                triangles.add(new PanelTriangle(triangle.b(), triangle.c(), grip));
                triangles.add(new PanelTriangle(triangle.c(), triangle.a(), grip));
                break;
            }
        }
        int count = 0;
        for (PanelTriangle triangle : triangles) {
            count += face(out, triangle.a().point(), triangle.b().point(), triangle.c().point(),
                    camera, alpha, sampled, seed, cell.id());
        }
        return count;
    }

    private record PanelVertex(double x, double y, Vec3 point) {
    }

    private record PanelTriangle(PanelVertex a, PanelVertex b, PanelVertex c) {
    }

    /**
     * The point is inside when all three edge cross products share a sign, which accepts either
     * winding. A tolerance of 1e-7 counts points on an edge as inside.
     */
    private static boolean inside(double x, double y, PanelTriangle triangle) {
        double a = cross(triangle.a(), triangle.b(), x, y);
        double b = cross(triangle.b(), triangle.c(), x, y);
        double c = cross(triangle.c(), triangle.a(), x, y);
        return (a >= -1.0e-7 && b >= -1.0e-7 && c >= -1.0e-7)
                || (a <= 1.0e-7 && b <= 1.0e-7 && c <= 1.0e-7);
    }

    /**
     * Z component of (b - a) × (p - a) in the panel plane: positive when p lies to the left of
     * a→b, zero when collinear.
     */
    private static double cross(PanelVertex a, PanelVertex b, double x, double y) {
        return (b.x() - a.x()) * (y - a.y()) - (b.y() - a.y()) * (x - a.x());
    }

    /**
     * Quad with top edge a–b and bottom edge c–d, split along the a–d diagonal into (a, b, d) and
     * (a, d, c); returns the number of triangles emitted.
     */
    private static int wall(BufferBuilder out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 camera,
                            float alpha, boolean sampled, int seed, int cell) {
        return face(out, a, b, d, camera, alpha, sampled, seed, cell)
                + face(out, a, d, c, camera, alpha, sampled, seed, cell);
    }

    /**
     * Returns 1 after emitting one flat-coloured triangle, or 0 when the triangle is degenerate
     * (squared normal length below 1e-12) or invisible. In sampled mode, red and green carry the
     * normal's x and z mapped from -1..1 to 0.15..0.85, and blue is shine * 0.2. In glass mode the
     * colour is a pale blue-white varied by shine.
     */
    private static int face(BufferBuilder out, Vec3 a, Vec3 b, Vec3 c, Vec3 camera,
                            float alpha, boolean sampled, int seed, int cell) {
        Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a));
        if (normal.m_82556_() < 1.0E-12 || alpha <= 0) {
            return 0;
        }
        normal = normal.m_82541_();
        float shine = UroTibGlassGeometry.noise(seed, cell, 9);
        float r = sampled ? (float) (0.50 + 0.35 * normal.f_82479_) : 0.72F + 0.15F * shine;
        float g = sampled ? (float) (0.50 + 0.35 * normal.f_82481_) : 0.84F + 0.12F * shine;
        float blue = sampled ? shine * 0.20F : 1.0F;
        vertex(out, a, camera, r, g, blue, alpha);
        vertex(out, b, camera, r, g, blue, alpha);
        vertex(out, c, camera, r, g, blue, alpha);
        return 1;
    }

    /**
     * Positions are written relative to the camera to match the translation-free view-projection
     * matrix.
     */
    private static void vertex(BufferBuilder out, Vec3 worldPoint, Vec3 camera,
                               float r, float g, float b, float alpha) {
        Vec3 p = worldPoint.m_82546_(camera);
        out.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
    }

    /**
     * Draws a segment as a flat quad facing the camera. The width is limited from the segment's
     * distance to the camera and a cap derived from core_screen_cap. The side vector is
     * perpendicular both to the segment and to the direction toward its midpoint. Each end is
     * extended by 0.45 of the width, so consecutive segments overlap at joints. Colour is
     * 0xRRGGBB; for example 0x8BC8EF gives r = 139/255 ≈ 0.545.
     */
    private static void ribbon(BufferBuilder out, Vec3 a, Vec3 b, Vec3 camera, double width,
                               float alpha, int color, UroSkySurfaceEntity sheet, Matrix4f vp) {
        Vec3 line = b.m_82546_(a);
        if (width <= 0 || line.m_82556_() < 1.0E-12 || alpha <= 0) {
            return;
        }
        double distance = UroTibGlassGeometry.segmentDistance((float) camera.f_82479_,
                (float) camera.f_82480_, (float) camera.f_82481_, (float) a.f_82479_,
                (float) a.f_82480_, (float) a.f_82481_, (float) b.f_82479_, (float) b.f_82480_,
                (float) b.f_82481_);
        double cap = sheet.shatterVisualValue("core_screen_cap") / projectionY;
        width = UroTibGlassGeometry.limitedWidth((float) width, (float) distance, (float) cap);
        Vec3 side = line.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5)));
        // The side vector vanishes when the camera lies on the segment's line, and then no quad
        // can be oriented.
        if (side.m_82556_() < 1.0E-12) {
            return;
        }
        side = side.m_82541_().m_82490_(width * 0.5);
        Vec3 extension = line.m_82541_().m_82490_(width * 0.45);
        a = a.m_82546_(extension);
        b = b.m_82549_(extension);
        float r = ((color >> 16) & 255) / 255.0F;
        float g = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        vertex(out, a.m_82546_(side), camera, r, g, blue, alpha);
        vertex(out, b.m_82546_(side), camera, r, g, blue, alpha);
        vertex(out, b.m_82549_(side), camera, r, g, blue, alpha);
        vertex(out, a.m_82546_(side), camera, r, g, blue, alpha);
        vertex(out, b.m_82549_(side), camera, r, g, blue, alpha);
        vertex(out, a.m_82549_(side), camera, r, g, blue, alpha);
    }

    /**
     * Casts 80 rays straight down, 32 blocks from 2 blocks above the sheet, around a circle of
     * effectRadius. Misses are stored as null so indices stay aligned with angles; hits are raised
     * 0.045 so the ring sits just above the surface.
     */
    private static List<Vec3> groundRing(UroSkySurfaceEntity sheet) {
        List<Vec3> points = new ArrayList<>();
        for (int segment = 0; segment < 80; segment++) {
            double angle = segment * Math.PI * 2.0 / 80.0;
            Vec3 start = sheet.m_20182_().m_82520_(Math.cos(angle) * sheet.effectRadius(), 2.0,
                    Math.sin(angle) * sheet.effectRadius());
            BlockHitResult hit = sheet.m_9236_().m_45547_(new ClipContext(start,
                    start.m_82520_(0, -32, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, sheet));
            points.add(hit.m_6662_() == HitResult.Type.MISS
                    ? null : hit.m_82450_().m_82520_(0.0, 0.045, 0.0));
        }
        return points;
    }

    /**
     * Rebuilt on every draw from the sheet's named visual values, so changes to those values take
     * effect on the next frame.
     */
    private static UroShatterVisualGeometry.Profile profile(UroSkySurfaceEntity sheet) {
        return new UroShatterVisualGeometry.Profile(
                sheet.shatterVisualValue("form_start"),
                sheet.shatterVisualValue("form_full"),
                sheet.shatterVisualValue("crack_tick"),
                sheet.shatterVisualValue("crack_full_tick"),
                sheet.shatterVisualValue("shatter_tick"),
                sheet.shatterVisualValue("ring_tick"),
                sheet.shatterVisualValue("tail_tick"),
                sheet.shatterVisualValue("visual_ticks"),
                sheet.shatterVisualValue("dome_height"),
                sheet.shatterVisualValue("fold_height"),
                sheet.shatterVisualValue("grip_reach"),
                sheet.shatterVisualValue("shard_speed"),
                sheet.shatterVisualValue("shard_spin"));
    }

    /**
     * Per-frame coordinate frame of the sheet: origin, right, up and normal, with half extents,
     * formation progress and the hand and strike points in local coordinates. Before the break it
     * follows the live entity; from the first break frame it uses the pose frozen into the Scene.
     */
    private static final class Basis {
        final Vec3 origin;
        final Vec3 rightAxis;
        final Vec3 up;
        final Vec3 normal;
        final double halfWidth;
        final double halfHeight;
        final double formation;
        final UroShatterVisualGeometry.Profile profile;
        final UroShatterVisualGeometry.Point left;
        final UroShatterVisualGeometry.Point right;
        final UroShatterVisualGeometry.Point strike;
        final UroTibGlassGeometry.Point fractureOrigin;

        Basis(UroSkySurfaceEntity sheet, float partial, UroShatterVisualGeometry.Profile profile,
              Scene scene, UroFoldHandAnchors.Snapshot hands, double castAge, double breakAge) {
            this.profile = profile;
            // Interpolated entity position for the given partial tick, unless a strike origin has
            // been frozen.
            origin = scene.strikeSheetOrigin == null ? sheet.m_20318_(partial) : scene.strikeSheetOrigin;
            normal = scene.strikeNormal == null
                    ? Vec3.m_82498_(sheet.surfacePitch(), sheet.surfaceYaw()).m_82541_()
                    : scene.strikeNormal;
            // The right axis is horizontal, taken from the surface yaw; up is the normalized cross
            // product of normal and right.
            double yaw = Math.toRadians(sheet.surfaceYaw());
            rightAxis = scene.strikeRightAxis == null
                    ? new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw)) : scene.strikeRightAxis;
            up = scene.strikeUp == null ? normal.m_82537_(rightAxis).m_82541_() : scene.strikeUp;
            halfWidth = sheet.surfaceWidth() * 0.5;
            halfHeight = sheet.surfaceHeight() * 0.5;
            // Formation follows castAge until the break, then stays at 1.
            formation = breakAge < 0 ? UroShatterVisualGeometry.formation(castAge, profile) : 1.0;
            // While intact, the frozen grips track the live grips every frame, so they hold the
            // most recent pose.
            if (breakAge < 0 && hands != null) {
                scene.frozenLeft = hands.left().grip();
                scene.frozenRight = hands.right().grip();
            } else if (breakAge >= 0 && hands != null && !scene.strikeHandsFrozen) {
                // First frame of the break: lock the sheet frame and hands to the strike pose
                scene.frozenLeft = hands.left().grip();
                scene.frozenRight = hands.right().grip();
                scene.strikeSheetOrigin = origin;
                scene.strikeRightAxis = rightAxis;
                scene.strikeUp = up;
                scene.strikeNormal = normal;
                // The strike centre is the midpoint of the two grips. Its local position is
                // normalized by the half extents, and it counts as clamped when it falls outside
                // the unit ellipse, for example 0.8, 0.7 gives hypot 1.063.
                scene.strikeCenter = scene.frozenLeft.m_82549_(scene.frozenRight).m_82490_(0.5);
                UroShatterVisualGeometry.Point contact = local(scene.strikeCenter);
                double x = contact.x() / Math.max(0.001, halfWidth);
                double y = contact.y() / Math.max(0.001, halfHeight);
                scene.strikeCenterClamped = Math.hypot(x, y) >= 1.0;
                scene.fractureOrigin = UroShatterVisualGeometry.retargetCenter(x, y);
                // A failure only flags the scene. strikeHandsFrozen is set either way, so this
                // block runs once per scene.
                try {
                    scene.mesh = UroShatterVisualGeometry.retarget(scene.mesh, x, y);
                } catch (IllegalStateException unavailable) {
                    scene.strikeMeshUnavailable = true;
                    JujutsucraftaddonMod.LOGGER.warn(
                            "A147 strike fracture unavailable at normalized PAL contact {},{}",
                            x, y);
                }
                scene.strikeHandsFrozen = true;
            }
            // After the break the grips come from the frozen values, even when no hand snapshot is
            // available this frame.
            Vec3 l = breakAge < 0 ? hands == null ? null : hands.left().grip() : scene.frozenLeft;
            Vec3 r = breakAge < 0 ? hands == null ? null : hands.right().grip() : scene.frozenRight;
            left = l == null ? null : local(l);
            right = r == null ? null : local(r);
            // A strike point is passed to the surface only when the contact fell inside the sheet.
            strike = scene.strikeHandsFrozen && !scene.strikeCenterClamped
                    ? local(scene.strikeCenter) : null;
            fractureOrigin = scene.fractureOrigin;
        }

        /**
         * Projects a world point onto the three axes with dot products; this inverts world() when
         * the axes are orthonormal.
         */
        UroShatterVisualGeometry.Point local(Vec3 p) {
            Vec3 d = p.m_82546_(origin);
            return new UroShatterVisualGeometry.Point(
                    d.m_82526_(rightAxis), d.m_82526_(up), d.m_82526_(normal));
        }

        UroShatterVisualGeometry.Point local(double x, double y) {
            return UroShatterVisualGeometry.surface(x, y, halfWidth, halfHeight, formation,
                    profile, left, right, strike);
        }

        UroShatterVisualGeometry.Point local(UroTibGlassGeometry.Point p) {
            // The mesh vertex equal to the fracture origin snaps exactly to the strike point, so
            // the fracture radiates from the hands' contact.
            return strike != null && p.equals(fractureOrigin) ? strike : local(p.x(), p.y());
        }

        Vec3 world(UroShatterVisualGeometry.Point p) {
            return origin.m_82549_(rightAxis.m_82490_(p.x()))
                    .m_82549_(up.m_82490_(p.y()))
                    .m_82549_(normal.m_82490_(p.z()));
        }

        Vec3 point(double x, double y) {
            return world(local(x, y));
        }

        Vec3 point(UroTibGlassGeometry.Point p) {
            return world(local(p));
        }
    }

    /**
     * Loads the uniforms for one sheet. SceneSampler gets the snapshot's texture id, or 0 when no
     * snapshot target exists.
     */
    private static void setup(UroSkySurfaceEntity sheet, Matrix4f vp, boolean ego) {
        viewProjection.m_5679_(vp);
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        viewport.m_7971_(main.f_83915_, main.f_83916_);
        nearFade.m_7971_((float) sheet.shatterVisualValue("near_fade_start"),
                (float) sheet.shatterVisualValue("near_fade_end"));
        centerClear.m_5985_(ego ? (float) sheet.shatterVisualValue("center_clear") : 0.0F);
        strength.m_5985_((float) sheet.shatterVisualValue("refraction_px"));
        shader.m_173350_("SceneSampler", original == null ? 0 : original.m_83975_());
    }

    /**
     * Returns early when the builder yields no buffer. The mode uniform is set before the shader
     * is applied, so the upload includes it. The depth test runs with LEQUAL and depth writes off,
     * so the world can hide the glass while the glass never hides what follows. Colour blends
     * source-over while the alpha factors ZERO and ONE leave destination alpha unchanged.
     */
    private static void submit(BufferBuilder builder, int kind) {
        BufferBuilder.RenderedBuffer buffer = builder.m_231168_();
        if (buffer == null) {
            return;
        }
        mode.m_142617_(kind);
        RenderSystem.setShader(() -> shader);
        shader.m_173363_();
        try {
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
            BufferUploader.m_231209_(buffer);
        } finally {
            shader.m_173362_();
        }
    }

    /**
     * Snapshot of the GL state that these draws touch: blend, depth, cull, the framebuffer
     * bindings, the viewport, the texture on unit 0, the active unit and both the GL program and
     * RenderSystem's shader.
     */
    private record SavedState(boolean blend, boolean depth, boolean cull, boolean mask,
                              int function, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha,
                              int eqRgb, int eqAlpha, int readFbo, int drawFbo,
                              int activeTexture, int texture0, int program, int[] viewport,
                              ShaderInstance previousShader) {
        /**
         * The texture bound to unit 0 can only be read while unit 0 is active, so the active unit
         * is switched there briefly and then restored.
         */
        static SavedState capture() {
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(active);
            int[] bounds = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, bounds);
            return new SavedState(GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST), GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC), GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), active, texture,
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), bounds, RenderSystem.getShader());
        }

        /**
         * Unit 0's binding is restored first and the saved active unit afterwards; reversing the
         * order would leave the wrong unit active.
         */
        void restore() {
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.depthMask(mask);
            RenderSystem.depthFunc(function);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(texture0);
            GlStateManager._activeTexture(activeTexture);
            RenderSystem.setShader(() -> previousShader);
            GlStateManager._glUseProgram(program);
        }
    }

    /**
     * Drives each frame in stage order: reset at AFTER_SKY, snapshot at AFTER_CUTOUT_BLOCKS, draw
     * at AFTER_LEVEL.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void renderLevel(RenderLevelStageEvent event) {
            // Starts a new frame: invalidates the snapshot, drops any queued sheets and clears
            // diagnostics, so AFTER_LEVEL draws only sheets queued after this point.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                UroShatterWorldMesh.prune();
                frame++;
                snapshotFrame = -1;
                PENDING.clear();
                last = emptyDiagnostics();
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
                // The colour buffer is copied at this stage, so the shader samples the scene as it
                // stands at that point.
                snapshot();
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                draw(event);
            }
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase == TickEvent.Phase.END) {
                prune();
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            clear();
        }

        /**
         * Lowest priority, so the stored roll reflects any changes made by other listeners.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void camera(ViewportEvent.ComputeCameraAngles event) {
            cameraRoll = event.getRoll();
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        /**
         * Registration runs on the mod bus. clear() and a null shader keep shaderReady false until
         * the callback stores the new shader and looks up all six uniforms by name.
         */
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            clear();
            shader = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsucraftaddon", "uro_shatter_world"),
                    DefaultVertexFormat.f_85815_), loaded -> {
                shader = loaded;
                viewProjection = loaded.m_173348_("ShatterViewProjection");
                viewport = loaded.m_173348_("ShatterViewport");
                mode = loaded.m_173348_("ShatterMode");
                nearFade = loaded.m_173348_("ShatterNearFade");
                centerClear = loaded.m_173348_("ShatterCenterClear");
                strength = loaded.m_173348_("ShatterStrengthPx");
            });
        }
    }
}
