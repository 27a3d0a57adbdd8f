/*
 * Builds and caches a ground mesh for each sky-surface scene entity, then bends that mesh and
 * draws it with a custom shader after the world has rendered. The build starts at the block under
 * the entity and spreads sideways through neighbouring blocks whose model has a flat, full top
 * face level with the entity. Each top is split into triangles, subdivided by UroFoldGroundMath,
 * and stored as horizontal offsets from the entity with blended UV, colour and light. Each draw
 * maps every vertex into the surface's yaw frame, deforms it with UroPullVisualGeometry for the
 * scene's age, and streams it with owner, hand and viewport uniforms. Cached meshes hold a
 * snapshot of the blocks they read, and are dropped when that snapshot stops matching the world,
 * on logout, and on resource or shader reload.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroFoldGroundMath;
import com.fensafen.jujutsucraftaddon.util.UroPullVisualGeometry;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroPullWorldMesh {
    /**
     * One mesh per scene entity. It is filled lazily by render or drawAfterWorld, and pruned by
     * tick and by the reload and logout handlers.
     */
    private static final Map<UroSkySurfaceEntity, Mesh> MESHES = new HashMap<>();
    /**
     * Stays null until the shader registration callback runs, and drawAfterWorld refuses to draw
     * while it is null.
     */
    private static ShaderInstance shader;
    /**
     * Maps each pull uniform name to its handle from the loaded shader. A null handle for any name
     * makes drawAfterWorld skip drawing.
     */
    private static final Map<String, Uniform> UNIFORMS = new HashMap<>();

    private UroPullWorldMesh() {
    }

    /**
     * One vertex captured during block tesselation. The code treats x, y and z as relative to the
     * block and adds the block position itself. ny is the y part of the normal.
     */
    private record Raw(double x, double y, double z, float u, float v,
                       int r, int g, int b, int block, int sky, float ny) {
    }

    /**
     * A VertexConsumer that records vertices instead of drawing them. Each attribute call
     * overwrites the current field, and the end-vertex call snapshots all fields into a Raw.
     * Colour starts at white and is reset to white by the reset call.
     */
    private static final class Collector implements VertexConsumer {
        final List<Raw[]> quads = new ArrayList<>();
        private final List<Raw> corners = new ArrayList<>();
        double x, y, z;
        float u, v, ny;
        int r = 255, g = 255, b = 255, block, sky;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        /**
         * This int pair is discarded and never reaches Raw.
         */
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        /**
         * The two ints are kept as block and sky light. interpolate later blends them separately
         * and packs them back together.
         */
        @Override
        public VertexConsumer m_7120_(int u, int v) {
            block = u;
            sky = v;
            return this;
        }

        /**
         * Only the y part of the normal is kept. top uses it to accept only faces with ny above
         * 0.5, which means facing upward.
         */
        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            ny = y;
            return this;
        }

        @Override
        public void m_5752_() {
            corners.add(new Raw(x, y, z, u, v, r, g, b, block, sky, ny));
            // Corners are grouped in fours, in the order they are emitted, so a trailing group of
            // fewer than four never becomes a quad.
            if (corners.size() == 4) {
                quads.add(corners.toArray(Raw[]::new));
                corners.clear();
            }
        }

        /**
         * Forwards to the colour setter. Alpha is ignored there as well.
         */
        @Override
        public void m_7404_(int r, int g, int b, int a) {
            m_6122_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            r = g = b = 255;
        }
    }

    /**
     * One vertex of the final mesh. x and z are horizontal offsets from the entity's position at
     * build time, colour is scaled to 0..1, and light is packed as block | sky << 16.
     */
    private record Sample(double x, double z, float u, float v,
                          float r, float g, float b, int light) {
    }

    /**
     * A block snapshot taken at build time. A null state marks a position whose chunk was not
     * loaded.
     */
    private record Observed(BlockState state, ModelData data, int light) {
    }

    private record Mesh(ClientLevel level, Map<BlockPos, Observed> observed,
                        List<Sample[]> triangles, Set<BlockPos> cells, double sourceArea) {
        /**
         * The mesh counts as stale as soon as any snapshot position changes its loaded status. For
         * a position that was loaded, it is also stale if the block state, model data or packed
         * light differ. State and model data are compared by reference.
         */
        boolean valid() {
            for (Map.Entry<BlockPos, Observed> e : observed.entrySet()) {
                BlockPos p = e.getKey();
                Observed o = e.getValue();
                // This catches a chunk that was loaded at build time and has since unloaded, and
                // one that was recorded as unloaded and has since loaded.
                if (loaded(level, p) != (o.state != null))
                    return false;
                if (o.state != null && (level.m_8055_(p) != o.state
                        || level.getModelDataManager().getAt(p) != o.data
                        || LevelRenderer.m_109541_(level, p) != o.light))
                    return false;
            }
            return true;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Drops an entry when its entity fails the first check, when its level is not the current
        // client level (including a null level after leaving a world), or when its snapshot no
        // longer matches. A dropped entry is rebuilt on the next render or draw.
        MESHES.entrySet().removeIf(e -> e.getKey().m_213877_() || e.getKey().m_9236_() != level || !e.getValue().valid());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MESHES.clear();
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {
        }

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Meshes keep UVs and colours taken from baked models, so every resource reload clears
            // them all and they are rebuilt afterwards.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> MESHES.clear());
        }

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Resets the shared state first, so nothing draws between registration and the loaded
            // callback.
            shader = null;
            UNIFORMS.clear();
            MESHES.clear();
            // drawAfterWorld begins its buffer with this same vertex format constant, so the
            // attributes it writes per vertex must match this format.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsucraftaddon", "uro_pull_ground"),
                    DefaultVertexFormat.f_85811_), loaded -> {
                shader = loaded;
                for (String name : new String[]{
                        "PullViewProjection", "PullCenterClear", "PullNear", "PullViewport",
                        "PullOwnerMin", "PullOwnerMax", "PullLeftHand", "PullRightHand",
                        "PullLeftShoulder", "PullRightShoulder", "PullHandsValid"})
                    UNIFORMS.put(name, loaded.m_173348_(name));
            });
        }
    }

    /**
     * Stat accessors. Each one returns 0 when the scene has no cached mesh.
     */
    public static int cachedScenes() {
        return MESHES.size();
    }

    public static int triangleCount(UroSkySurfaceEntity scene) {
        Mesh mesh = MESHES.get(scene);
        return mesh == null ? 0 : mesh.triangles.size();
    }

    public static int coveredCells(UroSkySurfaceEntity scene) {
        Mesh mesh = MESHES.get(scene);
        return mesh == null ? 0 : mesh.cells.size();
    }

    public static int decoratedCells(UroSkySurfaceEntity scene) {
        Mesh mesh = MESHES.get(scene);
        // Counts covered cells whose block directly above fails the state test. It reads the live
        // level, not the snapshot.
        return mesh == null ? 0 : (int) mesh.cells.stream()
                .filter(pos -> !mesh.level.m_8055_(pos.m_7494_()).m_60795_())
                .count();
    }

    public static double sourceArea(UroSkySurfaceEntity scene) {
        Mesh mesh = MESHES.get(scene);
        return mesh == null ? 0 : mesh.sourceArea;
    }

    public static void render(UroSkySurfaceEntity scene, float partial,
                              PoseStack pose, MultiBufferSource buffers) {
        // Only style 4 scenes that sit in a client level get a mesh.
        if (scene.style() != 4 || !(scene.m_9236_() instanceof ClientLevel level)) return;
        // Only caches the mesh; drawing happens in drawAfterWorld.
        MESHES.computeIfAbsent(scene, s -> build(level, s));
    }

    public static UroPullVisualGeometry.Profile profile(UroSkySurfaceEntity scene) {
        // Arguments are read by key and passed in the Profile constructor's parameter order, so
        // the two orders must stay in step.
        return new UroPullVisualGeometry.Profile(
                scene.pullVisualValue("visual_radius"), scene.pullVisualValue("grip_ticks"),
                scene.pullVisualValue("pull_ticks"), scene.pullVisualValue("tail_start"),
                scene.pullVisualValue("visual_ticks"), scene.pullVisualValue("wave_height"),
                scene.pullVisualValue("wave_width"), scene.pullVisualValue("compression"));
    }

    private static void vector(String name, Vec3 point, Vec3 camera) {
        // Uploads the point as a three-float vector relative to the camera, the same space in
        // which the mesh vertices are written.
        Vec3 p = point.m_82546_(camera);
        UNIFORMS.get(name).m_5889_((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_);
    }

    /**
     * Returns true only when triangles were actually uploaded. Every early exit returns false
     * without touching GL state.
     */
    public static boolean drawAfterWorld(UroSkySurfaceEntity scene, float partial,
                                         Matrix4f vp, Vec3 camera) {
        if (!(scene.m_9236_() instanceof ClientLevel level) || shader == null
                || UNIFORMS.values().stream().anyMatch(u -> u == null)) return false;
        Mesh mesh = MESHES.computeIfAbsent(scene, s -> build(level, s));
        // Age is in ticks since the cast, plus the partial tick. For example, game time 105,
        // castStart 100 and partial 0.25 give an age of 5.25.
        double age = (double) (level.m_46467_() - scene.castStart()) + partial;
        UroPullVisualGeometry.Profile profile = profile(scene);
        if (mesh.triangles.isEmpty()
                || UroPullVisualGeometry.strength(age, profile) <= 0) return false;
        Minecraft mc = Minecraft.m_91087_();
        Entity owner = level.m_6815_(scene.ownerId());
        if (owner == null) return false;
        // Grows the owner's box by 0.35 on each horizontal side and 0.2 vertically. A box 0.6 wide
        // becomes 1.3 wide.
        AABB box = owner.m_20191_().m_82377_(0.35, 0.2, 0.35);
        vector("PullOwnerMin", new Vec3(box.f_82288_, box.f_82289_, box.f_82290_), camera);
        vector("PullOwnerMax", new Vec3(box.f_82291_, box.f_82292_, box.f_82293_), camera);
        UroFoldHandAnchors.Snapshot hands = owner instanceof AbstractClientPlayer player
                ? UroFoldHandAnchors.snapshot(player) : null;
        // When the owner is not a client player, the flag is 0 and the four hand and shoulder
        // uniforms keep whatever values they last held.
        UNIFORMS.get("PullHandsValid").m_5985_(hands == null ? 0 : 1);
        if (hands != null) {
            vector("PullLeftHand", hands.left().grip(), camera);
            vector("PullRightHand", hands.right().grip(), camera);
            vector("PullLeftShoulder", hands.left().shoulder(), camera);
            vector("PullRightShoulder", hands.right().shoulder(), camera);
        }
        // The center clear value is sent only when the camera entity is the owner and the camera
        // option test holds. Otherwise it is sent as 0.
        boolean ego = mc.m_91288_() == owner && mc.f_91066_.m_92176_().m_90612_();
        UNIFORMS.get("PullViewProjection").m_5679_(vp);
        UNIFORMS.get("PullCenterClear").m_5985_(ego ? (float) scene.pullVisualValue("center_clear") : 0);
        UNIFORMS.get("PullNear").m_7971_((float) scene.pullVisualValue("near_fade_start"),
                (float) scene.pullVisualValue("near_fade_end"));
        RenderTarget main = mc.m_91385_();
        UNIFORMS.get("PullViewport").m_7971_(main.f_83915_, main.f_83916_);
        double yaw = Math.toRadians(scene.surfaceYaw());
        // Builds the surface frame: s = (cos yaw, sin yaw) is the side axis and f = (-sin yaw, cos
        // yaw) is forward. The two are unit length and at right angles. At yaw 0, s is (1,0) and f
        // is (0,1). At yaw 90, s is (0,1) and f is (-1,0).
        double sx = Math.cos(yaw);
        double sz = Math.sin(yaw);
        double fx = -sz;
        double fz = sx;
        Vec3 relative = scene.m_20182_().m_82546_(camera);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85811_);
        for (Sample[] triangle : mesh.triangles) {
            for (Sample v : triangle) {
                // Projects the stored offset onto the side and forward axes, deforms it in that
                // frame, and then maps it back with p.x along s and p.z along f. Height is p.y
                // plus surface_offset, measured from the entity's current Y.
                double side = v.x * sx + v.z * sz;
                double along = v.x * fx + v.z * fz;
                UroPullVisualGeometry.Point p = UroPullVisualGeometry.deform(side, along, age, profile);
                builder.m_5483_(relative.f_82479_ + p.x() * sx + p.z() * fx,
                        relative.f_82480_ + p.y() + scene.pullVisualValue("surface_offset"),
                        relative.f_82481_ + p.x() * sz + p.z() * fz)
                        .m_85950_(v.r, v.g, v.b, 1).m_7421_(v.u, v.v)
                        .m_85969_(v.light).m_5601_(0, 1, 0).m_5752_();
            }
        }
        // The finished buffer may be null, and in that case nothing is drawn.
        BufferBuilder.RenderedBuffer buffer = builder.m_231168_();
        if (buffer == null) return false;
        // The previous shader is saved here and restored in the finally block.
        ShaderInstance previous = RenderSystem.getShader();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
        // Sampler2 is read from texture slot 2 after this call. The paired call in the finally
        // block undoes it.
        mc.f_91063_.m_109154_().m_109896_();
        shader.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        shader.m_173350_("Sampler2", RenderSystem.getShaderTexture(2));
        shader.m_173363_();
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            // With culling off, triangles draw whichever way their winding faces after
            // deformation.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(32774);
            // Colour blends by source alpha, while the ZERO and ONE factors leave the target's
            // alpha untouched.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            BufferUploader.m_231209_(buffer);
        } finally {
            // The finally block runs even if the upload throws. It unbinds the shader and leaves
            // blend off with the default function, depth test and depth writes on, and culling on.
            shader.m_173362_();
            mc.f_91063_.m_109154_().m_109891_();
            RenderSystem.setShader(() -> previous);
            main.m_83947_(false);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
        }
        return true;
    }

    private static boolean loaded(ClientLevel level, BlockPos pos) {
        // Converts to chunk coordinates with an arithmetic shift, which rounds toward negative
        // infinity. x = 17 gives chunk 1, and x = -1 gives chunk -1.
        return level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Breadth-first flood from the block under the entity. Only cells with an accepted top face
     * spread to their four side neighbours. Because top requires the face to lie exactly at the
     * entity's Y, the flood stays on one height.
     */
    private static Mesh build(ClientLevel level, UroSkySurfaceEntity scene) {
        Map<BlockPos, Observed> observed = new HashMap<>();
        List<Sample[]> triangles = new ArrayList<>();
        Set<BlockPos> cells = new HashSet<>();
        double radius = scene.effectRadius();
        int subdivisions = (int) Math.round(scene.pullVisualValue("subdivisions"));
        int rim = (int) Math.round(scene.pullVisualValue("rim_segments"));
        // Subtracting 0.001 makes an entity standing exactly on a block top, such as y = 64.0,
        // resolve to the block below it (63).
        BlockPos origin = BlockPos.m_274561_(scene.m_20185_(), scene.m_20186_() - 0.001, scene.m_20189_());
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(origin);
        while (!pending.isEmpty()) {
            BlockPos pos = pending.removeFirst();
            // The visited set stops a cell reached from several neighbours from being processed
            // twice. Unloaded cells are skipped without being enqueued further.
            if (!visited.add(pos) || !loaded(level, pos)) continue;
            double dx = pos.m_123341_() + 0.5 - scene.m_20185_();
            double dz = pos.m_123343_() + 0.5 - scene.m_20189_();
            // The slack of sqrt(0.5), about 0.707, is half a cell's diagonal, so cells whose
            // corners may still reach the radius are kept. With radius 3, a cell center at
            // distance 3.6 passes and one at 3.8 does not.
            if (Math.hypot(dx, dz) > radius + Math.sqrt(0.5)) continue;
            // Snapshots a 3x3 column from the cell up to two blocks above it. Any later change
            // there, in state, model data, light or loaded status, invalidates the mesh.
            for (int x = -1; x <= 1; x++)
                for (int y = 0; y <= 2; y++)
                    for (int z = -1; z <= 1; z++) {
                        BlockPos p = pos.m_7918_(x, y, z);
                        observed.put(p, loaded(level, p)
                                ? new Observed(level.m_8055_(p), level.getModelDataManager().getAt(p),
                                LevelRenderer.m_109541_(level, p))
                                : new Observed(null, null, 0));
                    }
            List<Raw[]> top = top(level, pos, scene.m_20186_());
            if (!top.isEmpty()) {
                int before = triangles.size();
                for (Raw[] q : top)
                    for (int[] indices : new int[][]{{0, 1, 2}, {0, 2, 3}}) {
                        Raw[] tri = {q[indices[0]], q[indices[1]], q[indices[2]]};
                        List<UroFoldGroundMath.Point> points = new ArrayList<>();
                        // Each corner carries a unit weight for its own vertex, (1,0,0), (0,1,0)
                        // or (0,0,1), and interpolate uses these weights to blend attributes.
                        for (int i = 0; i < 3; i++)
                            points.add(new UroFoldGroundMath.Point(
                                    pos.m_123341_() + tri[i].x - scene.m_20185_(),
                                    pos.m_123343_() + tri[i].z - scene.m_20189_(),
                                    i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
                        for (List<UroFoldGroundMath.Point> polygon : UroFoldGroundMath.subdivide(
                                points, subdivisions, radius, rim))
                            for (int i = 1; i < polygon.size() - 1; i++)
                                triangles.add(new Sample[]{interpolate(polygon.get(0), tri),
                                        interpolate(polygon.get(i), tri),
                                        interpolate(polygon.get(i + 1), tri)});
                    }
                // A cell is counted only if it added triangles, but its neighbours are enqueued
                // even when subdivide produced nothing for it.
                if (triangles.size() > before) cells.add(pos);
                pending.add(pos.m_122012_());
                pending.add(pos.m_122019_());
                pending.add(pos.m_122029_());
                pending.add(pos.m_122024_());
            }
        }
        double area = 0;
        // Sums triangle areas as half the absolute cross product. The triangle (0,0), (1,0), (0,1)
        // gives |1*1 - 0*0| * 0.5 = 0.5.
        for (Sample[] t : triangles)
            area += Math.abs((t[1].x - t[0].x) * (t[2].z - t[0].z)
                    - (t[1].z - t[0].z) * (t[2].x - t[0].x)) * 0.5;
        return new Mesh(level, observed, triangles, cells, area);
    }

    private static boolean overheadAllowsSkin(BlockState above, ClientLevel level, BlockPos pos) {
        // The block above must hold no fluid, not be solid and have no collision shape.
        return above.m_60819_().m_76178_() && !above.m_60804_(level, pos)
                && above.m_60812_(level, pos).m_83281_();
    }

    /**
     * Returns the block's upward quads only when they lie in the anchor plane and together cover
     * exactly one block's area. Otherwise it returns an empty list, which also stops the flood at
     * this cell.
     */
    private static List<Raw[]> top(ClientLevel level, BlockPos pos, double anchorY) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60799_() != RenderShape.MODEL || !state.m_60819_().m_76178_()
                || !overheadAllowsSkin(level.m_8055_(pos.m_7494_()), level, pos.m_7494_()))
            return List.of();
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        BakedModel model = dispatcher.m_110910_(state);
        ModelData data = level.getModelDataManager().getAt(pos);
        if (data == null) data = ModelData.EMPTY;
        data = model.getModelData(level, pos, state, data);
        // The same seed drives both the render-type choice and tesselation, so randomised model
        // variants agree between the two.
        long seed = state.m_60726_(pos);
        Collector collector = new Collector();
        for (RenderType layer : model.getRenderTypes(state, RandomSource.m_216335_(seed), data)) {
            if (layer == RenderType.m_110466_() || layer == RenderType.m_110503_())
                // Blocks with any translucent or tripwire layer are skipped entirely.
                return List.of();
            dispatcher.m_110937_().tesselateBlock(level, model, state, pos, new PoseStack(),
                    collector, true, RandomSource.m_216335_(seed), seed, OverlayTexture.f_118083_,
                    data, layer);
        }
        List<Raw[]> top = new ArrayList<>();
        double area = 0;
        for (Raw[] quad : collector.quads) {
            boolean flat = true;
            for (Raw v : quad) {
                // Any vertex above the anchor plane rejects the whole block, not just the quad
                // that holds it.
                if (pos.m_123342_() + v.y > anchorY + 1.0e-5) return List.of();
                // With a tolerance of 1e-5, a quad counts as flat only if every corner sits at the
                // anchor height, faces upward, and lies within the block's 0..1 footprint in x and
                // z.
                flat &= Math.abs(pos.m_123342_() + v.y - anchorY) < 1.0e-5 && v.ny > 0.5
                        && v.x >= -1.0e-5 && v.x <= 1.00001 && v.z >= -1.0e-5 && v.z <= 1.00001;
            }
            if (!flat) continue;
            double a = 0;
            for (int i = 0; i < 4; i++)
                a += quad[i].x * quad[(i + 1) % 4].z - quad[(i + 1) % 4].x * quad[i].z;
            area += Math.abs(a * 0.5);
            top.add(quad);
        }
        // The accepted quads must total an area of 1. One full top passes, and so do two halves. A
        // partial top, or duplicated quads totalling 2, yields nothing.
        return Math.abs(area - 1.0) < 1.0e-5 ? top : List.of();
    }

    /**
     * Blends UV, colour and both light channels with the point's weights. Colour is divided by
     * 255, so 255 becomes 1.0. Each light channel is rounded and repacked, so block light values
     * of 240 and 0 weighted 0.5 each give 120.
     */
    private static Sample interpolate(UroFoldGroundMath.Point p, Raw[] t) {
        double[] w = {p.a(), p.b(), p.c()};
        double u = 0, v = 0, r = 0, g = 0, b = 0, sky = 0, block = 0;
        for (int i = 0; i < 3; i++) {
            u += w[i] * t[i].u;
            v += w[i] * t[i].v;
            r += w[i] * t[i].r;
            g += w[i] * t[i].g;
            b += w[i] * t[i].b;
            block += w[i] * t[i].block;
            sky += w[i] * t[i].sky;
        }
        return new Sample(p.x(), p.z(), (float) u, (float) v,
                (float) (r / 255), (float) (g / 255), (float) (b / 255),
                (int) Math.round(block) | ((int) Math.round(sky) << 16));
    }
}
