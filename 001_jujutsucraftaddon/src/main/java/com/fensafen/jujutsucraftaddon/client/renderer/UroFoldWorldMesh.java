/*
 * Builds, caches and draws a copy of the flat block tops around each sky-surface entity, rotated
 * about the entity by a position-dependent fold angle. build flood-fills block columns outward
 * from the block under the entity. It captures each column's top quads through a recording vertex
 * consumer, clips and subdivides them with the ground math helper, and blends texture, colour and
 * light onto every new vertex. Each block a mesh depends on is snapshotted, so the client tick can
 * drop stale meshes and a resource reload can clear them all. renderGround rebuilds lazily on the
 * next draw and emits a solid layer plus two fading, delayed copies.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.shader.UroFoldSpaceDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroFoldGroundMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroFoldWorldMesh {
    /**
     * Mesh cache per scene entity; an entry lives until the tick removes it or a reload clears the
     * whole map.
     */
    private static final Map<UroSkySurfaceEntity, Mesh> MESHES = new HashMap<>();

    private UroFoldWorldMesh() {
    }

    /**
     * One output vertex: x and z are relative to the entity's position, colour is in 0..1, and
     * light is packed as block light in the low bits with sky light shifted left by 16.
     */
    private record Sample(
            double x,
            double z,
            float u,
            float v,
            float r,
            float g,
            float b,
            int light
    ) {
    }

    /**
     * Snapshot of one position at build time; a null state means its chunk was not loaded then.
     */
    private record Observed(BlockState state, ModelData data, int light) {
    }

    /**
     * sourceArea is the summed xz area of the unrotated triangles.
     */
    private record Mesh(
            ClientLevel level,
            Map<BlockPos, Observed> observed,
            List<Sample[]> triangles,
            Set<BlockPos> cells,
            double sourceArea
    ) {
        /**
         * Fails as soon as any recorded position has changed its loaded status, or, while loaded,
         * shows a different state instance, a different model data instance or a different light
         * value. State and data are compared by reference, not equality. For example, a position
         * recorded as unloaded that has since loaded fails the first test.
         */
        boolean valid() {
            for (Map.Entry<BlockPos, Observed> entry : this.observed.entrySet()) {
                BlockPos pos = entry.getKey();
                Observed seen = entry.getValue();
                if (UroFoldWorldMesh.loaded(this.level, pos) != (seen.state != null)) {
                    return false;
                }

                if (seen.state != null
                        && (this.level.m_8055_(pos) != seen.state
                                || this.level.getModelDataManager().getAt(pos) != seen.data
                                || LevelRenderer.m_109541_(this.level, pos) != seen.light)) {
                    return false;
                }
            }

            return true;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, after the tick's work.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Entries are dropped when their entity is removed, belongs to a level other than this one
        // (as after switching worlds), or when any snapshot is stale.
        var level = Minecraft.m_91087_().f_91073_;
        MESHES.entrySet().removeIf(entry -> entry.getKey().m_213877_()
                || entry.getKey().m_9236_() != level
                || !entry.getValue().valid());
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {
        }

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // A reload can rebake models and restitch textures, which would leave the captured UVs
            // and colours wrong, so every mesh is discarded and rebuilt on its next draw.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> MESHES.clear());
        }
    }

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
        // Reads the live level on each call rather than the snapshot, counting covered cells where
        // the state directly above fails m_60795_.
        return mesh == null ? 0 : (int) mesh.cells.stream()
                .filter(cell -> !mesh.level.m_8055_(cell.m_7494_()).m_60795_())
                .count();
    }

    public static double sourceArea(UroSkySurfaceEntity scene) {
        Mesh mesh = MESHES.get(scene);
        return mesh == null ? 0.0D : mesh.sourceArea;
    }

    static void render(
            UroSkySurfaceEntity scene,
            float partialTicks,
            PoseStack stack,
            MultiBufferSource buffers
    ) {
        // Long.MIN_VALUE marks a scene that has no contact tick yet; nothing is drawn until one is
        // set, and only in client levels.
        if (scene.contactTick() == Long.MIN_VALUE || !(scene.m_9236_() instanceof ClientLevel level)) {
            return;
        }

        if (!UroFoldSpaceDistortionEffect.shouldDrawGround(scene)) {
            // The distortion effect decides whether the ground is drawn here.
            return;
        }

        renderGround(scene, partialTicks, stack, buffers, level);
    }

    /**
     * Draws the snapped-ground skin for {@code scene} directly, without
     * consulting the distortion effect.
     */
    public static void renderFallback(
            UroSkySurfaceEntity scene,
            float partialTicks,
            PoseStack stack,
            MultiBufferSource buffers
    ) {
        if (scene.contactTick() == Long.MIN_VALUE || !(scene.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        renderGround(scene, partialTicks, stack, buffers, level);
    }

    /**
     * The shared snapped-ground skin draw: the solid surface plus two
     * fading trailing ghosts.
     */
    private static void renderGround(
            UroSkySurfaceEntity scene,
            float partialTicks,
            PoseStack stack,
            MultiBufferSource buffers,
            ClientLevel level
    ) {
        // An empty result is cached too, so a barren area is not rescanned every frame until the
        // tick invalidates it.
        Mesh mesh = MESHES.computeIfAbsent(scene, entity -> build(level, entity));
        if (mesh.triangles.isEmpty()) {
            return;
        }

        // Age counts from contact plus the grip delay and is negative before the grip ends; level
        // time 100, partial 0.5, contact 90 and grip 5 give 5.5.
        double age = level.m_46467_() + partialTicks - scene.contactTick() - scene.foldGripTicks();
        double baseY = scene.foldGroundValue("surface_offset");
        // The solid layer is drawn at surface_offset with full alpha into m_110451_; the ghosts go
        // to m_110466_.
        emit(scene, mesh, stack, buffers.m_6299_(RenderType.m_110451_()), age, baseY, 1.0D);
        for (int ghost = 1; ghost <= 2; ghost++) {
            // Ghost n lags by n times ghost_delay_ticks and sits at baseY times n+1. With an
            // offset of 0.02, the ghosts sit at 0.04 and 0.06, above the solid layer. Its alpha is
            // ghost_alpha divided by n, scaled by the envelope at the undelayed age; ghost_alpha
            // 0.6 with envelope 0.5 gives 0.3 and 0.15.
            double delayed = age - scene.foldGroundValue("ghost_delay_ticks") * ghost;
            double alpha = scene.foldGroundValue("ghost_alpha") / ghost
                    * UroFoldGroundMath.envelope(
                            age,
                            scene.foldBuildTicks(),
                            scene.foldGroundValue("strong_ticks"),
                            scene.foldVisualTicks()
                    );
            // Ghosts stop being emitted once the envelope brings alpha to zero or below.
            if (alpha > 0.0D) {
                emit(
                        scene,
                        mesh,
                        stack,
                        buffers.m_6299_(RenderType.m_110466_()),
                        delayed,
                        baseY * (ghost + 1),
                        alpha
                );
            }
        }
    }

    private static void emit(
            UroSkySurfaceEntity scene,
            Mesh mesh,
            PoseStack stack,
            VertexConsumer out,
            double age,
            double y,
            double alpha
    ) {
        // Strength is taken once per call from the age passed in, so a delayed ghost also lags in
        // how far it has rotated.
        double strength = UroFoldGroundMath.envelope(
                age,
                scene.foldBuildTicks(),
                scene.foldGroundValue("strong_ticks"),
                scene.foldVisualTicks()
        );
        for (Sample[] triangle : mesh.triangles) {
            // Each triangle is sent as a quad with its last corner repeated.
            for (int vertex = 0; vertex < 4; vertex++) {
                // Math.min maps corners 0, 1, 2, 3 to samples 0, 1, 2, 2.
                Sample sample = triangle[Math.min(vertex, 2)];
                // The angle depends on each vertex's own x and z, so different parts of the disc
                // turn by different amounts.
                double angle = UroFoldGroundMath.angle(
                        sample.x,
                        sample.z,
                        scene.effectRadius(),
                        scene.foldGroundAngle(),
                        strength
                );
                double cosine = Math.cos(angle);
                double sine = Math.sin(angle);
                // Rotates about the vertical axis through the entity: an angle of π/2 moves (1, 0)
                // to (0, 1). Every vertex gets the same height and an upward normal, so the skin
                // stays flat.
                out.m_252986_(
                                stack.m_85850_().m_252922_(),
                                (float) (sample.x * cosine - sample.z * sine),
                                (float) y,
                                (float) (sample.x * sine + sample.z * cosine)
                        )
                        .m_85950_(sample.r, sample.g, sample.b, (float) alpha)
                        .m_7421_(sample.u, sample.v)
                        .m_85969_(sample.light)
                        .m_252939_(stack.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
                        .m_5752_();
            }
        }
    }

    /**
     * Block coordinates shift right by 4 to give chunk coordinates: x 17 gives 1 and x -1 gives
     * -1.
     */
    private static boolean loaded(ClientLevel level, BlockPos pos) {
        return level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    private static Mesh build(ClientLevel level, UroSkySurfaceEntity scene) {
        Map<BlockPos, Observed> observed = new HashMap<>();
        List<Sample[]> triangles = new ArrayList<>();
        Set<BlockPos> cells = new HashSet<>();
        double radius = scene.effectRadius();
        // Both tuning values arrive as doubles and are rounded to whole counts.
        int subdivisions = (int) Math.round(scene.foldGroundValue("subdivisions"));
        int ringSegments = (int) Math.round(scene.foldGroundValue("rim_segments"));
        // The -0.001 drops an entity standing exactly on y 64.0 onto the block at y 63.
        BlockPos origin = BlockPos.m_274561_(scene.m_20185_(), scene.m_20186_() - 0.001D, scene.m_20189_());
        Set<BlockPos> seenColumns = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(origin);
        // Flood-fill columns outward from the scene's anchor block, spreading
        // only through columns inside the disc that yield a flat top surface.
        while (!frontier.isEmpty()) {
            BlockPos column = frontier.removeFirst();
            // Columns are enqueued once by each neighbour, so repeats are skipped; an unloaded
            // column neither contributes nor spreads.
            if (!seenColumns.add(column) || !loaded(level, column)) {
                continue;
            }

            double dx = column.m_123341_() + 0.5D - scene.m_20185_();
            double dz = column.m_123343_() + 0.5D - scene.m_20189_();
            // Math.sqrt(0.5) is half a block cell's diagonal, so any cell that may overlap the
            // disc passes; with radius 3 the centre may be up to about 3.707 away.
            if (Math.hypot(dx, dz) > radius + Math.sqrt(0.5D)) {
                continue;
            }

            // Snapshots a 3 by 3 column neighbourhood at the column's level and the two levels
            // above it. The overhead check and the tessellated geometry both read these blocks,
            // and a column whose top is rejected is still recorded, so placing a block there later
            // invalidates the mesh.
            for (int dxC = -1; dxC <= 1; dxC++) {
                for (int dy = 0; dy <= 2; dy++) {
                    for (int dzC = -1; dzC <= 1; dzC++) {
                        BlockPos observe = column.m_7918_(dxC, dy, dzC);
                        observed.put(observe, loaded(level, observe)
                                ? new Observed(
                                        level.m_8055_(observe),
                                        level.getModelDataManager().getAt(observe),
                                        LevelRenderer.m_109541_(level, observe)
                                )
                                : new Observed(null, null, 0));
                    }
                }
            }

            // The entity's Y is the plane height, so only faces lying exactly at that height are
            // used. Since neighbours are only enqueued horizontally, every column shares the
            // origin's Y.
            List<Raw[]> stockQuads = top(level, column, scene.m_20186_());
            if (stockQuads.isEmpty()) {
                continue;
            }

            int before = triangles.size();
            for (Raw[] quad : stockQuads) {
                // Splits each quad along its 0-2 diagonal into two triangles.
                for (int[] indices : new int[][]{{0, 1, 2}, {0, 2, 3}}) {
                    Raw[] sourceTriangle = {quad[indices[0]], quad[indices[1]], quad[indices[2]]};
                    List<UroFoldGroundMath.Point> polygon = new ArrayList<>();
                    for (int vertex = 0; vertex < 3; vertex++) {
                        // The three weight slots start as the corner's one-hot barycentric
                        // coordinates; interpolate later reads them back from the clipped points
                        // to blend the source corners' attributes.
                        polygon.add(new UroFoldGroundMath.Point(
                                column.m_123341_() + sourceTriangle[vertex].x - scene.m_20185_(),
                                column.m_123343_() + sourceTriangle[vertex].z - scene.m_20189_(),
                                vertex == 0 ? 1.0D : 0.0D,
                                vertex == 1 ? 1.0D : 0.0D,
                                vertex == 2 ? 1.0D : 0.0D
                        ));
                    }
                    for (List<UroFoldGroundMath.Point> clipped : UroFoldGroundMath.subdivide(
                            polygon,
                            subdivisions,
                            radius,
                            ringSegments
                    )) {
                        // Fan triangulation: a clipped polygon with n corners yields n-2
                        // triangles, so a pentagon gives 3.
                        for (int vertex = 1; vertex < clipped.size() - 1; vertex++) {
                            triangles.add(new Sample[]{
                                    interpolate(clipped.get(0), sourceTriangle),
                                    interpolate(clipped.get(vertex), sourceTriangle),
                                    interpolate(clipped.get(vertex + 1), sourceTriangle)
                            });
                        }
                    }
                }
            }

            // Only columns that added at least one triangle count as covered.
            if (triangles.size() > before) {
                cells.add(column);
            }

            frontier.add(column.m_122012_());
            frontier.add(column.m_122019_());
            frontier.add(column.m_122029_());
            frontier.add(column.m_122024_());
        }

        double area = 0.0D;
        // Each triangle adds half the absolute cross product of two edges; (0,0), (1,0), (0,1)
        // adds 0.5.
        for (Sample[] triangle : triangles) {
            area += Math.abs(
                    (triangle[1].x - triangle[0].x) * (triangle[2].z - triangle[0].z)
                            - (triangle[1].z - triangle[0].z) * (triangle[2].x - triangle[0].x)
            ) * 0.5D;
        }
        return new Mesh(level, observed, triangles, cells, area);
    }

    /**
     * Whether the block above a column permits the surface skin: it holds no
     * fluid, is not a redstone conductor and has no collision shape.
     */
    private static boolean overheadAllowsSkin(
            BlockState above, ClientLevel level, BlockPos column
    ) {
        return above.m_60819_().m_76178_()
                && !above.m_60804_(level, column)
                && above.m_60812_(level, column).m_83281_();
    }

    private static List<Raw[]> top(ClientLevel level, BlockPos pos, double finalPlaneY) {
        BlockState state = level.m_8055_(pos);
        // Rejects non-model shapes, states holding fluid, and columns whose overhead block fails
        // overheadAllowsSkin.
        if (state.m_60799_() != RenderShape.MODEL
                || !state.m_60819_().m_76178_()
                || !overheadAllowsSkin(level.m_8055_(pos.m_7494_()), level, pos.m_7494_())) {
            return List.of();
        }

        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        BakedModel model = dispatcher.m_110910_(state);
        ModelData data = level.getModelDataManager().getAt(pos);
        if (data == null) {
            data = ModelData.EMPTY;
        }
        data = model.getModelData(level, pos, state, data);
        // The same position seed drives model selection and tessellation, so random model variants
        // match the normal world rendering.
        long seed = state.m_60726_(pos);
        Collector collector = new Collector();
        for (RenderType type : model.getRenderTypes(state, RandomSource.m_216335_(seed), data)) {
            // A model that uses m_110466_ or m_110503_ rejects the whole block.
            if (type == RenderType.m_110466_() || type == RenderType.m_110503_()) {
                return List.of();
            }

            // Tessellates into the collector with an identity pose, so the captured positions are
            // block-local.
            dispatcher.m_110937_().tesselateBlock(
                    level,
                    model,
                    state,
                    pos,
                    new PoseStack(),
                    collector,
                    true,
                    RandomSource.m_216335_(seed),
                    seed,
                    OverlayTexture.f_118083_,
                    data,
                    type
            );
        }

        // Area sums over all accepted quads, so a top split into two half-cell quads still totals
        // 1.0 and is accepted.
        List<Raw[]> result = new ArrayList<>();
        double area = 0.0D;
        for (Raw[] quad : collector.quads) {
            boolean visible = true;
            for (Raw vertex : quad) {
                // Any vertex rising above the plane rejects the block; with the plane at 64.0, a
                // block at 63 whose geometry reaches 64.2 gives no top.
                if (pos.m_123342_() + vertex.y > finalPlaneY + 1.0E-5D) {
                    return List.of();
                }

                // A quad counts only if all four corners lie on the plane within 1.0E-5, face
                // upward and stay inside the unit cell.
                visible &= Math.abs(pos.m_123342_() + vertex.y - finalPlaneY) < 1.0E-5D
                        && vertex.ny > 0.5F
                        && vertex.x >= -1.0E-5D
                        && vertex.x <= 1.00001D
                        && vertex.z >= -1.0E-5D
                        && vertex.z <= 1.00001D;
            }

            if (!visible) {
                continue;
            }

            double quadArea = 0.0D;
            // Shoelace sum over the four corners in block-local x and z.
            for (int vertex = 0; vertex < 4; vertex++) {
                quadArea += quad[vertex].x * quad[(vertex + 1) % 4].z
                        - quad[(vertex + 1) % 4].x * quad[vertex].z;
            }
            area += Math.abs(quadArea * 0.5D);
            result.add(quad);
        }
        // Only a top face that covers the whole block cell is accepted.
        return Math.abs(area - 1.0D) < 1.0E-5D ? result : List.of();
    }

    private static Sample interpolate(UroFoldGroundMath.Point point, Raw[] triangle) {
        // The point's three weights blend the source corners' attributes linearly.
        double[] weight = {point.a(), point.b(), point.c()};
        double u = 0.0D;
        double v = 0.0D;
        double r = 0.0D;
        double g = 0.0D;
        double b = 0.0D;
        double skyLight = 0.0D;
        double blockLight = 0.0D;
        for (int vertex = 0; vertex < 3; vertex++) {
            u += weight[vertex] * triangle[vertex].u;
            v += weight[vertex] * triangle[vertex].v;
            r += weight[vertex] * triangle[vertex].r;
            g += weight[vertex] * triangle[vertex].g;
            b += weight[vertex] * triangle[vertex].b;
            blockLight += weight[vertex] * triangle[vertex].block;
            skyLight += weight[vertex] * triangle[vertex].sky;
        }

        // Colour is scaled from 0..255 to 0..1. Block light 240 with sky light 240 packs to 240 |
        // 240 << 16 = 15728880.
        return new Sample(
                point.x(),
                point.z(),
                (float) u,
                (float) v,
                (float) (r / 255.0D),
                (float) (g / 255.0D),
                (float) (b / 255.0D),
                (int) Math.round(blockLight) | ((int) Math.round(skyLight) << 16)
        );
    }

    /**
     * One captured block-local vertex, with 0..255 colour, separate block and sky light, and the Y
     * component of its normal.
     */
    private record Raw(
            double x,
            double y,
            double z,
            float u,
            float v,
            int r,
            int g,
            int b,
            int block,
            int sky,
            float ny
    ) {
    }

    /**
     * Captures tessellated block vertices as quads instead of drawing them.
     */
    private static final class Collector implements VertexConsumer {
        /**
         * Completed quads; corners holds the vertices of the quad still being assembled.
         */
        final List<Raw[]> quads = new ArrayList<>();
        private final List<Raw> corners = new ArrayList<>();
        double x;
        double y;
        double z;
        float u;
        float v;
        float ny;
        /**
         * Colour defaults to white, so a vertex emitted without a colour call is white.
         */
        int r = 255;
        int g = 255;
        int b = 255;
        int block;
        int sky;

        @Override
        public VertexConsumer m_5483_(double vx, double vy, double vz) {
            this.x = vx;
            this.y = vy;
            this.z = vz;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            this.r = red;
            this.g = green;
            this.b = blue;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float texU, float texV) {
            this.u = texU;
            this.v = texV;
            return this;
        }

        /**
         * Overlay values are not needed for the skin and are discarded.
         */
        @Override
        public VertexConsumer m_7122_(int overlayU, int overlayV) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int blockLight, int skyLight) {
            this.block = blockLight;
            this.sky = skyLight;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float normalX, float normalY, float normalZ) {
            this.ny = normalY;
            return this;
        }

        @Override
        public void m_5752_() {
            // Captures the current attribute fields. Fields persist between vertices, so an
            // attribute not set for a vertex keeps its previous value. Every fourth vertex closes
            // a quad, which assumes the tessellator emits corners four at a time in order.
            this.corners.add(new Raw(x, y, z, u, v, r, g, b, block, sky, ny));
            if (this.corners.size() == 4) {
                this.quads.add(this.corners.toArray(Raw[]::new));
                this.corners.clear();
            }
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            this.m_6122_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            // Resets the colour fields to the white default.
            this.b = 255;
            this.g = 255;
            this.r = 255;
        }
    }
}
