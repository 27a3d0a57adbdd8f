/*
 * Builds and draws a two-sided grid mask that follows a player's two hand grips for scene entities
 * of style 4. build takes the owner's hand anchors and eases their midpoint through a per-scene
 * Lag kept in LAGS. It passes these, with yaw-based axes, to UroFoldGripGeometry.generate.
 * drawMask then packs each vertex's screen-space slope, crest and visibility into its color and
 * uploads triangles through a custom shader. State is shared statically: the tracked level, the
 * lag cache, and the shader with its two uniforms. The cache is dropped on level change, logout
 * and shader reload, and pruned at every client tick end. drawMask only accepts a Built whose hand
 * snapshot carries the current frameId.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry.Lag;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry.Point;
import com.fensafen.jujutsucraftaddon.util.UroPullVisualGeometry;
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

public final class UroPullGripMesh {
    /**
     * Upper bound on triangles per mask draw; the grid loops and the seam loops both stop adding
     * once written reaches it.
     */
    private static final int MAX_MASK_TRIANGLES = 4096;
    /**
     * Weak keys let an entity's smoothing state go once nothing else holds the entity, and prune
     * also removes ended or other-level scenes explicitly.
     */
    private static final Map<UroSkySurfaceEntity, Lag> LAGS = new WeakHashMap<>();

    /**
     * Level the LAGS entries belong to; prune compares it with the client's current level and
     * clears the cache whenever they differ.
     */
    private static ClientLevel world;
    /**
     * Set only by the registration callback and reset to null before each re-registration;
     * shaderReady needs this and both uniforms.
     */
    private static ShaderInstance shader;
    private static Uniform viewProjection;
    private static Uniform near;

    private UroPullGripMesh() {}

    /**
     * One mask vertex: camera-relative position plus the four packed color channels.
     */
    private record Packed(Vec3 relative, float r, float g, float b, float alpha) {}

    public static UroFoldGripMesh.Built build(UroSkySurfaceEntity scene, float partial) {
        prune();
        // prune runs first so world already equals the current level when the scene's level is
        // compared against it.
        if (scene == null || scene.m_213877_() || scene.m_9236_() != world || scene.style() != 4) return null;
        if (!(world.m_6815_(scene.ownerId()) instanceof AbstractClientPlayer player)) return null;
        UroFoldHandAnchors.Snapshot hands = UroFoldHandAnchors.snapshot(player);
        if (hands == null) return null;

        // Ticks since castStart plus the partial tick, e.g. 10 ticks in at partial 0.25 gives
        // 10.25; the mask exists only while this stays below visual_ticks.
        double age = (double) (world.m_46467_() - scene.castStart()) + partial;
        double visual = scene.pullVisualValue("visual_ticks");
        if (age < 0.0D || age >= visual) return null;

        Point left = point(hands.left().grip());
        Point right = point(hands.right().grip());
        // The midpoint of both grips is the target; the per-scene Lag eases the shared point
        // toward it using grip_lag_ticks, keeping its state across frames.
        Point target = left.add(right).scale(0.5D);
        Point shared = LAGS.computeIfAbsent(scene, ignored -> new Lag()).update(target, age,
                scene.pullVisualValue("grip_lag_ticks"));
        double localGrip = UroPullVisualGeometry.gripClock(age, scene.pullVisualValue("grip_ticks"),
                scene.pullVisualValue("tail_start"), visual);
        UroFoldGripGeometry.Profile profile = new UroFoldGripGeometry.Profile(
                scene.pullVisualValue("grip_span"),
                scene.pullVisualValue("grip_depth"),
                scene.pullVisualValue("grip_fold_height"),
                scene.pullVisualValue("grip_lag_ticks"),
                12.0D, 15.0D);
        double yaw = Math.toRadians(scene.surfaceYaw());
        // normal and side are horizontal and perpendicular; at yaw 0 normal is (0,0,1) and side is
        // (1,0,0).
        Point normal = new Point(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Point side = new Point(Math.cos(yaw), 0.0D, Math.sin(yaw));
        UroFoldGripGeometry.Mesh mesh = UroFoldGripGeometry.generate(left, right, shared, normal, side,
                point(scene.m_20182_()), localGrip, 0.0D, profile);
        return new UroFoldGripMesh.Built(mesh, hands);
    }

    public static boolean shaderReady() {
        return shader != null && viewProjection != null && near != null;
    }

    /**
     * Forgetting world makes the next prune adopt the current level; the shader and uniforms are
     * left as they are.
     */
    public static void clear() {
        LAGS.clear();
        world = null;
    }

    public static int cachedScenes() {
        prune();
        return LAGS.size();
    }

    /**
     * A level change empties the cache; with a level present, removed, other-level and expired
     * scenes are dropped. Expiry here uses whole ticks, without the partial tick that build adds.
     */
    private static void prune() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            LAGS.clear();
            world = current;
        }
        if (current == null) return;
        LAGS.keySet().removeIf(scene -> scene.m_213877_()
                || scene.m_9236_() != current
                || current.m_46467_() - scene.castStart() >= scene.pullVisualValue("visual_ticks"));
    }

    /**
     * Returns false when the shader is not ready, built is null or from another hand frame, the
     * projection is not finite, the mesh is empty or the buffer is null; otherwise true only if at
     * least one triangle was written.
     */
    public static boolean drawMask(UroSkySurfaceEntity scene, UroFoldGripMesh.Built built, Matrix4f projection, Vec3 cameraPosition) {
        if (!shaderReady() || built == null || built.hands().frame() != UroFoldHandAnchors.frameId()
                || !projection.isFinite()) return false;
        UroFoldGripGeometry.Mesh mesh = built.mesh();
        if (mesh.vertices().isEmpty()) return false;

        // Vertices lie face after face, each row-major with (rows+1)*(columns+1) entries; e.g.
        // rows 2 and columns 3 give stride 4, 12 per face, and face 1 starting at index 12.
        int faceStride = mesh.columns() + 1;
        int faceVertices = (mesh.rows() + 1) * faceStride;
        Packed[] packed = new Packed[mesh.vertices().size()];
        // Screen-space slope goes into red/green, crest into blue, visibility into alpha.
        for (int face = 0; face < 2; face++) for (int row = 0; row <= mesh.rows(); row++)
            for (int column = 0; column <= mesh.columns(); column++) {
                int offset = face * faceVertices;
                int index = offset + row * faceStride + column;
                UroFoldGripGeometry.Vertex vertex = mesh.vertices().get(index);
                Vec3 world = vector(vertex.position()).m_82546_(cameraPosition);
                // Row tangent by central difference, falling back to a one-sided difference on the
                // first and last rows; the column tangent below does the same across columns.
                Vec3 upVector = vector(mesh.vertices().get(offset + Math.min(mesh.rows(), row + 1) * faceStride + column).position())
                        .m_82546_(vector(mesh.vertices().get(offset + Math.max(0, row - 1) * faceStride + column).position()))
                        .m_82541_();
                Vec3 sideVector = vector(mesh.vertices().get(offset + row * faceStride + Math.min(mesh.columns(), column + 1)).position())
                        .m_82546_(vector(mesh.vertices().get(offset + row * faceStride + Math.max(0, column - 1)).position()))
                        .m_82541_();
                // dx weights the row tangent and dy the column tangent, giving a world-space
                // offset from the vertex.
                Vec3 direction = upVector.m_82490_(vertex.dx()).m_82549_(sideVector.m_82490_(vertex.dy()));
                Vector4f screen = clip(world, projection);
                Vector4f moved = clip(world.m_82549_(direction), projection);
                double projectedX = 0.0D;
                double projectedY = 0.0D;
                // Only when both clip points have positive w is the difference of their divided
                // coordinates used; otherwise the slope stays zero.
                if (screen.isFinite() && moved.isFinite() && screen.w > 1.0e-6 && moved.w > 1.0e-6) {
                    projectedX = moved.x / moved.w - screen.x / screen.w;
                    projectedY = moved.y / moved.w - screen.y / screen.w;
                    double pixels = Math.hypot(projectedX, projectedY);
                    // The screen direction keeps only its angle and is rescaled to min(1,
                    // |(dx,dy)|), e.g. dx 0.6 and dy 0.8 give length 1 whatever the on-screen
                    // size.
                    double fitted = Math.min(1.0D, Math.hypot(vertex.dx(), vertex.dy()));
                    if (pixels > 1.0e-9) {
                        projectedX = projectedX / pixels * fitted;
                        projectedY = projectedY / pixels * fitted;
                    } else {
                        projectedX = 0.0D;
                        projectedY = 0.0D;
                    }
                }
                // Stored at the mesh index so the triangle loops can address packed by grid
                // position; 0.5 + 0.5 * x maps -1..1 to 0..1, so zero slope encodes as 0.5.
                packed[index] = new Packed(world,
                        unit(0.5D + 0.5D * projectedX),
                        unit(0.5D + 0.5D * projectedY),
                        unit(vertex.crest()),
                        unit(vertex.visibility()));
            }

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // Position-and-color vertices, matching the shader registered with the same format.
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int written = 0;
        for (int face = 0; face < 2; face++) for (int row = 0; row < mesh.rows(); row++)
            for (int column = 0; column < mesh.columns() && written < MAX_MASK_TRIANGLES; column++) {
                // Each cell splits into (first, second, second+1) and (first, second+1, first+1),
                // where second is the vertex one row below first.
                int first = face * faceVertices + row * faceStride + column;
                int second = first + faceStride;
                if (triangle(builder, packed[first], packed[second], packed[second + 1])) written++;
                if (written < MAX_MASK_TRIANGLES && triangle(builder, packed[first], packed[second + 1], packed[first + 1])) written++;
            }
        // Stitch the two faces together along their edge columns.
        for (int seam = 0; seam < 2; seam++) for (int row = 0; row < mesh.rows() && written < MAX_MASK_TRIANGLES; row++) {
            // Seam 0 joins face 0's last column to face 1's first column; seam 1 joins face 0's
            // first column to face 1's last, one quad per row.
            int first = row * faceStride + (seam == 0 ? mesh.columns() : 0);
            int second = faceVertices + row * faceStride + (seam == 0 ? 0 : mesh.columns());
            if (triangle(builder, packed[first], packed[second], packed[second + faceStride])) written++;
            if (written < MAX_MASK_TRIANGLES && triangle(builder, packed[first], packed[second + faceStride], packed[first + faceStride])) written++;
        }
        BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
        if (rendered == null) return false;

        // The uniforms take this call's projection and the scene's near fade range before the
        // shader is applied.
        viewProjection.m_5679_(projection);
        near.m_7971_((float) scene.pullVisualValue("near_fade_start"), (float) scene.pullVisualValue("near_fade_end"));
        RenderSystem.setShader(() -> shader);
        shader.m_173363_();
        try {
            // Culling is off so both windings draw; depth writes stay on and blending off so the
            // packed values reach the target unmixed.
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            BufferUploader.m_231209_(rendered);
            return written > 0;
        } finally {
            // Runs even if the upload throws, so the shader is always cleared after apply.
            shader.m_173362_();
        }
    }

    /**
     * Emits nothing for non-finite positions, near-zero area (squared cross product at most 1e-12)
     * or all alphas at or below zero; the result drives the written count.
     */
    private static boolean triangle(BufferBuilder builder, Packed a, Packed b, Packed c) {
        if (!finite(a.relative()) || !finite(b.relative()) || !finite(c.relative())) return false;
        if (a.relative.m_82546_(b.relative).m_82537_(c.relative.m_82546_(b.relative)).m_82556_() <= 1.0e-12) return false;
        if (a.alpha <= 0.0F && b.alpha <= 0.0F && c.alpha <= 0.0F) return false;
        for (Packed vertex : new Packed[]{a, b, c}) builder.m_5483_(vertex.relative().f_82479_,
                vertex.relative().f_82480_, vertex.relative().f_82481_).m_85950_(vertex.r(), vertex.g(),
                vertex.b(), vertex.alpha()).m_5752_();
        return true;
    }

    private static Point point(Vec3 value) {
        return new Point(value.f_82479_, value.f_82480_, value.f_82481_);
    }

    private static Vec3 vector(Point value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Transforms the point with w = 1 by the matrix, leaving the perspective divide to the caller.
     */
    private static Vector4f clip(Vec3 world, Matrix4f projection) {
        return new Vector4f((float) world.f_82479_, (float) world.f_82480_,
                (float) world.f_82481_, 1.0F).mul(projection);
    }

    private static float unit(double value) {
        // Clamps into 0..1, with NaN and infinities becoming 0.
        return (float) Math.max(0.0D, Math.min(1.0D, Double.isFinite(value) ? value : 0.0D));
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Trims the cache once per tick even on frames where build is never called.
            if (event.phase == TickEvent.Phase.END) prune();
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            clear();
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // State is nulled before registering so drawMask reports not ready until the callback
            // stores the loaded shader and looks up both uniforms.
            clear();
            shader = null;
            viewProjection = null;
            near = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsucraftaddon", "uro_pull_grip_mask"), DefaultVertexFormat.f_85815_), loaded -> {
                shader = loaded;
                viewProjection = loaded.m_173348_("PullViewProjection");
                near = loaded.m_173348_("PullNear");
            });
        }
    }
}
