/*
 * Draws a translucent sky sheet entity in several styles, both as an ordinary entity and as a
 * custom per-layer pass driven from a level render event. The entity path hands each style to a
 * separate world-mesh renderer and widens culling. The static draw path builds a Basis that maps
 * sheet-local coordinates in [-1, 1] to world space. A Projector then turns those world points
 * into normalized device coordinates, which are drawn with identity matrices as colored triangles.
 * Layer 0 writes a distortion field encoded in vertex colors, and the other layers add glowing
 * line strips. Hand-grip positions persist between frames in a per-sheet spring map, so the
 * sheet's grip points ease towards the owner's animated hands.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.UroSkyAnimation;
import com.fensafen.jujutsucraftaddon.client.UroSkyProjectileTrail;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The entity renderer methods and the static draw pass share only the constants and the GRIPS map
 * below; the draw pass is static and is not called from render.
 */
public final class UroSkySurfaceRenderer extends EntityRenderer<UroSkySurfaceEntity> {
    /**
     * The field mesh is a 12 by 8 cell grid over [-1, 1], with two triangles per cell, so 192
     * triangles.
     */
    private static final int GRID_X = 12, GRID_Y = 8;
    /**
     * CORE_PX is a full line width in pixels, halved before use, while GLOW_PX is used directly as
     * the glow half-width; BREAK_TICKS is how long phase 2 lasts and fades.
     */
    private static final double CORE_PX = 2.5, GLOW_PX = 10.0, BREAK_TICKS = 12.0;
    /**
     * Keyed weakly by the sheet entity so an entry can be dropped once the entity is unreferenced;
     * the shown code never removes entries itself.
     */
    private static final Map<UroSkySurfaceEntity, GripSpring> GRIPS = new WeakHashMap<>();
    /**
     * Nine keyframe ticks, one per row of RIGHT_POSE and LEFT_POSE; each row holds x, y and z arm
     * rotations in degrees, starting and ending at rest.
     */
    private static final int[] POSE_TICKS = {0,2,5,8,10,12,14,17,20};
    private static final double[][] RIGHT_POSE = {
            {0,0,0},{-45,8,0},{-68,14,0},{-80,18,0},{-94,22,0},{-104,24,0},{-104,22,0},{-82,15,0},{0,0,0}
    }, LEFT_POSE = {
            {0,0,0},{-42,-8,0},{-60,-14,0},{-65,-18,0},{-72,-21,0},{-78,-23,0},{-78,-21,0},{-65,-14,0},{0,0,0}
    };
    /**
     * Six keyframe ticks matching the six rows of each fold pose table.
     */
    private static final int[] FOLD_POSE_TICKS = {0,2,4,7,10,12};
    private static final double[][] FOLD_RIGHT_POSE = {
            {0,0,0},{-45,-14,8},{-73,-20,15},{-87,-38,19},{-94,-48,21},{0,0,0}
    }, FOLD_LEFT_POSE = {
            {0,0,0},{-42,15,-7},{-69,20,-13},{-78,8,-12},{-75,-2,-8},{0,0,0}
    };
    /**
     * Seven shard polygons in sheet-local coordinates (six quads and one six-point piece along the
     * top edge); each is drawn as a triangle fan around its own centroid.
     */
    private static final double[][][] SHARD_CELLS = {
            {{-.96,-.96},{-.39,-.94},{-.31,-.39},{-.86,-.30}},{{-.27,-.94},{.23,-.93},{.16,-.41},{-.34,-.32}},
            {{.36,-.93},{.95,-.95},{.89,-.36},{.27,-.33}},{{-.94,-.16},{-.38,-.26},{-.23,.27},{-.89,.38}},
            {{-.13,-.22},{.42,-.18},{.32,.34},{-.21,.29}},{{.55,-.23},{.94,-.27},{.96,.49},{.44,.36}},
            {{-.86,.53},{-.27,.43},{.19,.56},{.83,.56},{.95,.95},{-.94,.94}}
    };

    /**
     * Sets the inherited shadow radius field to zero so the entity casts no shadow.
     */
    public UroSkySurfaceRenderer(EntityRendererProvider.Context context) { super(context); f_114477_ = 0.0F; }
    /**
     * Picks the world-mesh renderer by style; any style value outside 0 to 4 draws nothing here.
     */
    @Override public void m_7392_(UroSkySurfaceEntity entity, float yaw, float partialTick,
                                 PoseStack poses, MultiBufferSource buffers, int light) {
        if (entity.style() == 0) {
            UroTibWorldMesh.render(entity, partialTick, poses, buffers);
        } else if (entity.style() == 1) {
            UroFoldWorldMesh.render(entity, partialTick, poses, buffers);
        } else if (entity.style() == 3) {
            UroShatterWorldMesh.render(entity, partialTick, poses, buffers);
        } else if (entity.style() == 4) {
            UroPullWorldMesh.render(entity, partialTick, poses, buffers);
        } else if (entity.style() == 2) {
            UroMantleWorldMesh.render(entity, partialTick, poses, buffers);
        }
    }

    /**
     * Style 3 and style 1 test an enlarged bounding box against the frustum, and style 0 with a
     * recorded strike stays visible near the camera; everything else falls back to the default
     * test.
     */
    @Override public boolean m_5523_(UroSkySurfaceEntity entity, Frustum frustum,
                                          double cameraX, double cameraY, double cameraZ) {
        if (entity.style() == 3)
            return frustum.m_113029_(entity.m_6921_().m_82400_(entity.surfaceWidth() + 12.0));
        if (entity.style() == 1)
            return frustum.m_113029_(entity.m_6921_().m_82400_(24.0));
        if (entity.style() == 0
                && entity.tibStrikeTick() != Long.MIN_VALUE) {
            // Keep the strike visible while the camera is close to the sheet.
            double radius = entity.surfaceWidth() * 0.5 + 48.0;
            // Compares squared distances to avoid a square root; a 20 block wide sheet gives
            // radius 58, so anything within 3364 squared blocks passes regardless of the frustum.
            if (entity.m_20275_(cameraX, cameraY, cameraZ) < radius * radius)
                return true;
        }
        return super.m_5523_(entity, frustum, cameraX, cameraY, cameraZ);
    }
    @Override public ResourceLocation m_5478_(UroSkySurfaceEntity entity) {
        // The texture location is required by the base class; the drawing code in this file does
        // not bind it.
        return new ResourceLocation("minecraft", "textures/block/glass.png");
    }

    /**
     * Draws one layer for one sheet: layer 0 is the distortion field with depth writes, layer 2 is
     * alpha-blended accents, and any other layer draws accents with neither blending nor depth
     * writes.
     */
    public static void draw(UroSkySurfaceEntity sheet, RenderLevelStageEvent event,
                            int layer, float roll) {
        if (sheet.style() == 2) return;
        if (sheet.style() == 4) return;
        if (sheet.style() == 3) return;
        if (sheet.style() == 1) return;
        // Together with the four checks above, only style 0 gets past this point.
        if (sheet.style() < 0 || sheet.style() > 3) return;
        // Age is measured in ticks since the current phase began, including the partial tick, so
        // it advances smoothly between game ticks.
        double age = sheet.m_9236_().m_46467_() + event.getPartialTick() - sheet.phaseStart();
        // Phase 2 stops once its fade reaches zero at 12 ticks and phase 3 at 8 ticks, matching
        // the fade formulas used in drawField and drawAccents.
        if (sheet.phase() == 2 && age >= BREAK_TICKS
                || sheet.phase() == 3 && age >= 8.0) return;
        // Building the Basis also advances the grip spring; a second layer drawn in the same frame
        // sees zero elapsed time and leaves the spring unchanged.
        Basis basis = new Basis(sheet, event.getPartialTick(), age);
        Projector projector = new Projector(event, roll);
        // The projection matrix and the model-view stack are both changed below and both restored
        // in the finally block, so the rest of the level render is unaffected.
        RenderSystem.backupProjectionMatrix();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        try {
            // Vertices are already projected, so draw with identity matrices.
            RenderSystem.setProjectionMatrix(new Matrix4f().identity(),
                    VertexSorting.f_276633_);
            modelView.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableDepthTest();
            // Only the field layer writes depth; accent strips still depth-test but do not hide
            // one another.
            RenderSystem.depthMask(layer == 0);
            // Culling is off because the sheet is seen from both sides and the strip triangles are
            // emitted with mixed winding.
            RenderSystem.disableCull();
            if (layer == 2) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            } else RenderSystem.disableBlend();
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Uses the shared tesselator buffer; every vertex emitted below carries only a
            // position and an RGBA color, in triangle mode.
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.f_85815_);
            if (layer == 0) drawField(builder, projector, basis, sheet, age);
            else drawAccents(builder, projector, basis, sheet, age);
            BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
            // A null result means nothing was built, so there is nothing to upload.
            if (rendered != null) BufferUploader.m_231202_(rendered);
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /**
     * Builds the field triangles: moving shard fans during phase 2, otherwise the flat grid; phase
     * 3 draws nothing here for any style other than 2.
     */
    private static void drawField(BufferBuilder b, Projector p, Basis basis,
                                  UroSkySurfaceEntity sheet, double age) {
        if (sheet.phase() == 3 && sheet.style() != 2) return;
        if (sheet.phase() == 2) {
            // Each shard is fanned from its centroid, e.g. cell 0 averages to (-0.63, -0.6475),
            // and every point goes through shardPoint so the shard moves as one piece.
            for (int i = 0; i < SHARD_CELLS.length; i++) {
                double[][] cell = SHARD_CELLS[i];
                double cx = 0, cy = 0;
                for (double[] point : cell) { cx += point[0]; cy += point[1]; }
                cx /= cell.length; cy /= cell.length;
                // Passing the centroid as the point makes its offset zero, so only the drift and
                // lift move the fan center.
                double[] center = shardPoint(cx, cy, cx, cy, i, age);
                // The modulo closes the fan by pairing the last vertex with the first.
                for (int j = 0; j < cell.length; j++) {
                    double[] a = shardPoint(cell[j][0], cell[j][1], cx, cy, i, age);
                    double[] c = shardPoint(cell[(j + 1) % cell.length][0],
                            cell[(j + 1) % cell.length][1], cx, cy, i, age);
                    fieldTriangle(b, p, basis, center, a, c,
                            (float) Math.max(0, 1 - age / BREAK_TICKS), i);
                }
            }
            return;
        }
        for (int y = 0; y < GRID_Y; y++) for (int x = 0; x < GRID_X; x++) {
            // Maps cell indices to local coordinates, e.g. x = 0 spans -1 to -0.8333.
            double x0 = -1 + 2.0 * x / GRID_X, x1 = -1 + 2.0 * (x + 1) / GRID_X;
            double y0 = -1 + 2.0 * y / GRID_Y, y1 = -1 + 2.0 * (y + 1) / GRID_Y;
            float fade = sheet.phase() == 3
                    ? (float) Math.max(0, 1 - age / 8.0) : 1;
            // The two triangles split the cell along its (x0, y0) to (x1, y1) diagonal.
            fieldTriangle(b, p, basis, new double[]{x0, y0}, new double[]{x1, y0},
                    new double[]{x1, y1}, fade, -1);
            fieldTriangle(b, p, basis, new double[]{x0, y0}, new double[]{x1, y1},
                    new double[]{x0, y1}, fade, -1);
        }
    }

    /**
     * Returns a shard point as local x, y plus a third depth value along the normal, animated by
     * age around the shard centroid (cx, cy).
     */
    private static double[] shardPoint(double x, double y, double cx, double cy,
                                       int index, double age) {
        // Shrinks each shard by 3.5% towards its centroid so thin gaps open between neighbours.
        double inset = 0.035, vx = (x - cx) * (1 - inset), vy = (y - cy) * (1 - inset);
        // Even shards spin one way and odd shards the other, at slightly different rates.
        double turn = age * (index % 2 == 0 ? 0.065 : -0.075);
        // Drift grows 0.15 per tick and caps at 0.92 from about age 6.1; the direction angle
        // depends only on the shard index, so each shard heads its own way.
        double drift = Math.min(0.92, age * 0.15), angle = index * 2.3999632297;
        // Tilt grows 5.3 degrees per tick up to 32 degrees, reached at about age 6; the index
        // parity and index modulo 3 choose the tilt signs.
        double tilt = Math.min(Math.toRadians(32), age * Math.toRadians(5.3));
        double pitch = (index % 2 == 0 ? 1 : -1) * tilt;
        double roll = (index % 3 == 0 ? -1 : 1) * tilt * 0.65;
        // Cosines foreshorten the in-plane offsets as the shard tilts, while the sines below move
        // the same offsets out of the plane.
        double sx = vx * Math.cos(pitch), sy = vy * Math.cos(roll);
        return new double[] {
                cx + sx * Math.cos(turn) - sy * Math.sin(turn) + drift * Math.cos(angle),
                cy + sx * Math.sin(turn) + sy * Math.cos(turn) + drift * Math.sin(angle),
                vx * Math.sin(pitch) * 0.8 + vy * Math.sin(roll) * 0.65
                        + Math.min(0.32, age * 0.045)
        };
    }

    /**
     * Emits nothing unless all three vertices project, so a triangle crossing behind the camera is
     * dropped whole rather than distorted.
     */
    private static void fieldTriangle(BufferBuilder b, Projector p, Basis basis,
                                      double[] a, double[] c, double[] d, float fade,
                                      int shardIndex) {
        FieldVertex va = fieldVertex(p, basis, a, fade, shardIndex);
        FieldVertex vc = fieldVertex(p, basis, c, fade, shardIndex);
        FieldVertex vd = fieldVertex(p, basis, d, fade, shardIndex);
        if (va == null || vc == null || vd == null) return;
        va.emit(b); vc.emit(b); vd.emit(b);
    }

    // Encodes the screen-space distortion in red/green, gloss in blue and coverage in alpha.
    private static FieldVertex fieldVertex(Projector p, Basis basis, double[] xy,
                                           float fade, int shardIndex) {
        double x = xy[0], y = xy[1];
        // Grid points have two elements and sit on the surface; shard points carry a third element
        // that is pushed along the normal.
        Vec3 shardDepth = basis.normal.m_82490_(xy.length > 2 ? xy[2] : 0.0);
        Vector4f pos = p.project(basis.world(x, y).m_82549_(shardDepth));
        if (pos == null) return null;
        // Central differences with a 0.03 local step measure how fast the surface moves along its
        // normal as x changes; the in-plane terms are perpendicular to the normal and drop out of
        // the dot product.
        double sx = basis.world(x + 0.015, y).m_82546_(basis.world(x - 0.015, y))
                .m_82526_(basis.normal) / 0.03;
        double sy = basis.world(x, y + 0.015).m_82546_(basis.world(x, y - 0.015))
                .m_82526_(basis.normal) / 0.03;
        // Projecting small local steps gives the on-screen directions of the sheet's x and y axes,
        // which orient the distortion.
        Vector4f screenX = p.project(basis.world(x + 0.03, y).m_82549_(shardDepth));
        Vector4f screenY = p.project(basis.world(x, y + 0.03).m_82549_(shardDepth));
        if (screenX == null || screenY == null) return null;
        double tx = screenX.x - pos.x, ty = screenX.y - pos.y;
        double ux = screenY.x - pos.x, uy = screenY.y - pos.y;
        double tLength = Math.hypot(tx, ty), uLength = Math.hypot(ux, uy);
        // If either local axis collapses to a point on screen, the vertex is dropped to avoid
        // dividing by zero.
        if (tLength < 1e-6 || uLength < 1e-6) return null;
        double radius = Math.hypot(x, y);
        // The factor is 0 at the sheet center and reaches 1 at radius 0.27; squared, radius 0.135
        // gives 0.25, damping distortion near the middle.
        double center = Math.min(1.0, radius / 0.27);
        double shiftX = (sx * 0.72 * tx / tLength + sy * 0.7 * ux / uLength)
                * center * center;
        double shiftY = (sx * 0.72 * ty / tLength + sy * 0.7 * uy / uLength)
                * center * center;
        // Only phase 2 shards pass an index of 0 or more; grid vertices pass -1.
        if (shardIndex >= 0) {
            // Rotates each shard's shift slightly, e.g. shard 0 by -0.165 radians and shard 6 by
            // +0.165.
            double turn = (shardIndex - 3) * 0.055;
            double rotatedX = shiftX * Math.cos(turn) - shiftY * Math.sin(turn);
            shiftY = shiftX * Math.sin(turn) + shiftY * Math.cos(turn);
            shiftX = rotatedX;
            double radiusFromImpact = Math.hypot(x, y);
            // A Gaussian ring of width 0.11 expands from radius 0.12 at 0.28 per tick and fades
            // out linearly by age 5, pushing the shift outward from the center.
            double wave = Math.exp(-Math.pow((radiusFromImpact
                    - (0.12 + basis.age * 0.28)) / 0.11, 2))
                    * Math.max(0, 1 - basis.age / 5.0);
            // The 0.05 added to the radius keeps the outward direction finite at the exact center.
            shiftX += wave * x / (radiusFromImpact + 0.05) * 0.55;
            shiftY += wave * y / (radiusFromImpact + 0.05) * 0.55;
        }
        // For the fold style, a second ring spreads from the contact point at 0.19 per tick and
        // fades out over 8 ticks.
        if (basis.foldStyle && basis.contactAge >= 0 && basis.contactAge < 8.0) {
            double dx = x - basis.contactX, dy = y - basis.contactY;
            double radiusFromContact = Math.hypot(dx, dy);
            double ring = Math.exp(-Math.pow((radiusFromContact
                    - (0.1 + basis.contactAge * 0.19)) / 0.13, 2))
                    * (1.0 - basis.contactAge / 8.0);
            shiftX += ring * dx / (radiusFromContact + 0.05) * 0.48;
            shiftY += ring * dy / (radiusFromContact + 0.05) * 0.48;
        }
        // Coverage uses the larger of |x| and |y|, so it fades in a square band, e.g. x = 0.93
        // gives 0.5 before the fade is applied.
        double edge = Math.max(Math.abs(x), Math.abs(y));
        double coverage = Mth.m_14008_((1.0 - edge) / 0.14, 0, 1) * fade;
        double gloss = Mth.m_14008_((Math.abs(sx) + Math.abs(sy)) * 0.13, 0, 1);
        // Shifts are clamped to [-1, 1] and remapped to [0, 1], so 0.5 in red or green means no
        // offset.
        return new FieldVertex(pos, (float) (0.5 + 0.5 * Mth.m_14008_(shiftX, -1, 1)),
                (float) (0.5 + 0.5 * Mth.m_14008_(shiftY, -1, 1)), (float) gloss,
                (float) coverage);
    }

    /**
     * Builds the accent strips; all alphas are scaled by the phase fade, which is 1 outside phases
     * 2 and 3.
     */
    private static void drawAccents(BufferBuilder b, Projector p, Basis basis,
                                    UroSkySurfaceEntity sheet, double age) {
        float fade = sheet.phase() == 2
                ? (float) Math.max(0, 1 - age / BREAK_TICKS)
                : sheet.phase() == 3
                ? (float) Math.max(0, 1 - age / 8.0) : 1;
        if (sheet.phase() == 3
                && sheet.style() == 3) return;
        if (sheet.phase() == 3
                && sheet.style() == 1) {
            drawFoldWave(b, p, basis);
            for (UroSkyProjectileTrail.Stroke stroke : UroSkyProjectileTrail.strokes(sheet))
                worldBand(b, p, stroke.from(), stroke.to(), 1.75, stroke.alpha());
            return;
        }
        if (sheet.phase() == 2) {
            // The crack flash lasts 2.5 ticks, e.g. age 1 gives 0.6 times the phase fade of about
            // 0.917.
            if (age < 2.5) {
                float flash = (float) (1.0 - age / 2.5) * fade;
                // Each row is one crack segment as x0, y0, x1, y1 in local coordinates, branching
                // out from the sheet center.
                double[][] cracks = {
                        {0,0,-.21,.18},{-.21,.18,-.48,.29},{-.48,.29,-.87,.72},
                        {-.48,.29,-.62,.03},{0,0,.25,.15},{.25,.15,.54,.48},
                        {.54,.48,.91,.62},{.54,.48,.83,.31},{0,0,.07,-.25},
                        {.07,-.25,-.16,-.52},{-.16,-.52,-.41,-.91},{.07,-.25,.38,-.66},
                        {.38,-.66,.67,-.84}
                };
                for (double[] crack : cracks)
                    band(b, p, basis, crack[0], crack[1], crack[2], crack[3], CORE_PX, flash);
                // A wider stroke marks the impact point across the center.
                band(b, p, basis, -.12, -.04, .13, .09, 3.75, flash);
            }
            // The shard outlines use the same centroids and shardPoint calls as drawField, so each
            // outline stays on the edge of its moving shard.
            for (int i = 0; i < SHARD_CELLS.length; i++) {
                double[][] cell = SHARD_CELLS[i];
                double cx = 0, cy = 0;
                for (double[] point : cell) { cx += point[0]; cy += point[1]; }
                cx /= cell.length; cy /= cell.length;
                for (int j = 0; j < cell.length; j++) {
                    double[] a = shardPoint(cell[j][0], cell[j][1], cx, cy, i, age);
                    double[] c = shardPoint(cell[(j + 1) % cell.length][0],
                            cell[(j + 1) % cell.length][1], cx, cy, i, age);
                    band(b, p, basis, a, c, 2.125, 0.78F * fade);
                }
            }
            if (sheet.style() == 3) {
                Vec3 center = sheet.m_20182_();
                BlockHitResult floor = sheet.m_9236_().m_45547_(new ClipContext(center,
                        center.m_82520_(0, -24, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, sheet));
                if (floor.m_6662_() != HitResult.Type.MISS) {
                    double y = floor.m_82450_().f_82480_ + 0.04;
                    int segments = 40;
                    for (int j = 0; j < segments; j++) {
                        double a = j * Math.PI * 2.0 / segments;
                        double c = (j + 1) * Math.PI * 2.0 / segments;
                        double r = sheet.effectRadius();
                        worldBand(b, p, new Vec3(center.f_82479_ + Math.cos(a) * r, y,
                                        center.f_82481_ + Math.sin(a) * r),
                                new Vec3(center.f_82479_ + Math.cos(c) * r, y,
                                        center.f_82481_ + Math.sin(c) * r), 1.5, 0.55F * fade);
                    }
                }
            }
        } else {
            if (basis.foldStyle) {
                for (int segment = 0; segment < 12; segment++) {
                    double y0 = -0.88 + segment * 1.76 / 12.0;
                    double y1 = -0.88 + (segment + 1) * 1.76 / 12.0;
                    double x0 = 0.055 * Math.sin(segment * 2.1);
                    double x1 = 0.055 * Math.sin((segment + 1) * 2.1);
                    band(b, p, basis, x0, y0, x1, y1, 5.0, 0.95F * fade);
                }
            }
            // Traces five fold crests, indices -2 to 2, in 16 segments each over y in [-0.94,
            // 0.94]; a crest that lies outside the sheet for a given y returns NaN and that
            // segment is skipped.
            for (int fold = -2; fold <= 2; fold++) {
                for (int s = 0; s < 16; s++) {
                    double y0 = -0.94 + s * 1.88 / 16;
                    double y1 = -0.94 + (s + 1) * 1.88 / 16;
                    double x0 = basis.foldCrestX(fold, y0);
                    double x1 = basis.foldCrestX(fold, y1);
                    if (!Double.isFinite(x0) || !Double.isFinite(x1)) continue;
                    band(b, p, basis, x0, y0, x1, y1, CORE_PX, 0.85F * fade);
                }
            }
            // Draws a dashed border, 20 segments per side with every sixth one skipped; the side *
            // 3 offset shifts the gaps, e.g. side 0 skips 0, 6, 12 and 18 while side 1 skips 3, 9
            // and 15.
            for (int side = 0; side < 4; side++) for (int s = 0; s < 20; s++) {
                if ((s + side * 3) % 6 == 0) continue;
                double t0 = -0.96 + s * 1.92 / 20, t1 = -0.96 + (s + 1) * 1.92 / 20;
                // Sides 0 and 1 are the left and right edges at x = -0.96 and 0.96; sides 2 and 3
                // are the bottom and top edges.
                double x0 = side < 2 ? (side == 0 ? -0.96 : 0.96) : t0;
                double y0 = side < 2 ? t0 : (side == 2 ? -0.96 : 0.96);
                double x1 = side < 2 ? x0 : t1, y1 = side < 2 ? t1 : y0;
                band(b, p, basis, x0, y0, x1, y1, 2.0, 0.35F * fade);
            }
            // Six crease strokes fan inward from each grip point at x = ±0.91, with angles from
            // -0.7 to 0.7 radians and alternating lengths.
            for (int side : new int[]{-1, 1}) {
                double x = side * 0.91;
                for (int crease = 0; crease < 6; crease++) {
                    double angle = (crease - 2.5) * 0.28;
                    band(b, p, basis, x, 0.02,
                            x - side * (0.17 + 0.035 * (crease % 2)),
                            0.02 + Math.sin(angle) * (0.18 + 0.02 * (crease % 2)), 2.0,
                            (float) (0.7 * (basis.foldStyle ? 1.0 - basis.formation : 1.0)) * fade);
                }
            }
            if (basis.foldStyle) drawFoldWave(b, p, basis);
            if (basis.foldStyle) for (UroSkyProjectileTrail.Stroke stroke
                    : UroSkyProjectileTrail.strokes(sheet))
                worldBand(b, p, stroke.from(), stroke.to(), 1.75, stroke.alpha());
        }
    }

    /**
     * Draws an expanding ring in local coordinates around the contact point, 28 segments, growing
     * 0.19 per tick and fading from 0.8 to 0 over 8 ticks.
     */
    private static void drawFoldWave(BufferBuilder b, Projector p, Basis basis) {
        if (basis.contactAge < 0 || basis.contactAge >= 8.0) return;
        double radius = 0.09 + basis.contactAge * 0.19;
        float waveAlpha = (float) (0.80 * (1.0 - basis.contactAge / 8.0));
        for (int segment = 0; segment < 28; segment++) {
            double a = segment * Math.PI * 2.0 / 28.0;
            double c = (segment + 1) * Math.PI * 2.0 / 28.0;
            band(b, p, basis, basis.contactX + Math.cos(a) * radius,
                    basis.contactY + Math.sin(a) * radius,
                    basis.contactX + Math.cos(c) * radius,
                    basis.contactY + Math.sin(c) * radius, 1.875, waveAlpha);
        }
    }

    /**
     * Like band, but takes world endpoints directly instead of sheet-local ones, with a narrower
     * 6.5 pixel glow and lower alphas.
     */
    private static void worldBand(BufferBuilder b, Projector p, Vec3 from, Vec3 to,
                                  double widthPx, float alpha) {
        Vector4f start = p.project(from), end = p.project(to);
        if (start == null || end == null) return;
        double w = Minecraft.m_91087_().m_91268_().m_85441_();
        double h = Minecraft.m_91087_().m_91268_().m_85442_();
        // These deltas are in device units times the window size, i.e. twice the pixel distance,
        // so the 0.5 cutoff skips segments shorter than about a quarter pixel.
        double dx = (end.x - start.x) * w, dy = (end.y - start.y) * h;
        double length = Math.hypot(dx, dy);
        if (length < 0.5) return;
        // The unit screen normal is scaled by 2 over the window size, so a radius passed to strip
        // is measured in pixels.
        double nx = -dy / length * 2.0 / w, ny = dx / length * 2.0 / h;
        // A soft outer glow is drawn first, fading from the center line to zero, then a brighter
        // core of half the given width on top.
        strip(b, start, end, nx, ny, 6.5, 0, 0.22F * alpha);
        strip(b, start, end, nx, ny, widthPx * 0.5, 0.22F * alpha, 0.85F * alpha);
    }

    private static void band(BufferBuilder b, Projector p, Basis basis,
                             double x0, double y0, double x1, double y1,
                             double widthPx, float alpha) {
        band(b, p, basis, new double[] {x0, y0}, new double[] {x1, y1}, widthPx, alpha);
    }
    /**
     * Projects two sheet-local points, with optional depth along the normal, and draws a glow
     * strip plus a core strip between them.
     */
    private static void band(BufferBuilder b, Projector p, Basis basis,
                             double[] a, double[] c, double widthPx, float alpha) {
        Vector4f start = p.project(basis.world(a[0], a[1])
                .m_82549_(basis.normal.m_82490_(a.length > 2 ? a[2] : 0.0)));
        Vector4f end = p.project(basis.world(c[0], c[1])
                .m_82549_(basis.normal.m_82490_(c.length > 2 ? c[2] : 0.0)));
        if (start == null || end == null) return;
        double w = Minecraft.m_91087_().m_91268_().m_85441_();
        double h = Minecraft.m_91087_().m_91268_().m_85442_();
        double dx = (end.x - start.x) * w, dy = (end.y - start.y) * h;
        double length = Math.hypot(dx, dy);
        if (length < 0.5) return;
        double nx = -dy / length * 2.0 / w, ny = dx / length * 2.0 / h;
        // The glow half-width is 10 pixels, fading from 0.3 alpha at the center line to 0 at the
        // edge.
        strip(b, start, end, nx, ny, GLOW_PX, 0, 0.30F * alpha);
        strip(b, start, end, nx, ny, widthPx * 0.5, 0.30F * alpha, 0.92F * alpha);
    }
    // Two-sided strip whose alpha fades from the center line to the outer edges.
    private static void strip(BufferBuilder b, Vector4f a, Vector4f c, double nx, double ny,
                              double radius, float outer, float center) {
        // The four corners are the endpoints offset both ways along the screen normal, keeping
        // each endpoint's depth so depth testing still works.
        Vector4f al = new Vector4f((float) (a.x - nx * radius), (float) (a.y - ny * radius), a.z, 1);
        Vector4f ar = new Vector4f((float) (a.x + nx * radius), (float) (a.y + ny * radius), a.z, 1);
        Vector4f cl = new Vector4f((float) (c.x - nx * radius), (float) (c.y - ny * radius), c.z, 1);
        Vector4f cr = new Vector4f((float) (c.x + nx * radius), (float) (c.y + ny * radius), c.z, 1);
        // Two triangles on each side of the center line give center vertices the center alpha and
        // edge vertices the outer alpha, so interpolation makes the fade.
        accentTriangle(b, al, cl, a, outer, outer, center);
        accentTriangle(b, cl, c, a, outer, center, center);
        accentTriangle(b, a, c, ar, center, center, outer);
        accentTriangle(b, c, cr, ar, center, outer, outer);
    }
    private static void accentTriangle(BufferBuilder b, Vector4f a, Vector4f c, Vector4f d,
                                       float aa, float ca, float da) {
        accentVertex(b, a, aa); accentVertex(b, c, ca); accentVertex(b, d, da);
    }
    private static void accentVertex(BufferBuilder b, Vector4f p, float alpha) {
        // Every accent vertex uses the same pale blue tint; only its alpha varies.
        b.m_5483_(p.x, p.y, p.z).m_85950_(0.84F, 0.96F, 1.0F, alpha).m_5752_();
    }

    /**
     * One field vertex: its projected position and the channels that fieldVertex computes, written
     * to the buffer in that order by emit.
     */
    private record FieldVertex(Vector4f point, float red, float green, float blue, float alpha) {
        void emit(BufferBuilder b) { b.m_5483_(point.x, point.y, point.z).m_85950_(red, green, blue, alpha).m_5752_(); }
    }
    // Projects world positions to normalized device coordinates for the current camera.
    private static final class Projector {
        private final RenderLevelStageEvent event;
        /**
         * Holds only camera rotation; project subtracts the camera position first, so no
         * translation is needed here.
         */
        private final PoseStack view = new PoseStack();
        private Projector(RenderLevelStageEvent event, float roll) {
            this.event = event;
            // Applies roll about Z, then camera pitch about X, then camera yaw plus 180 degrees
            // about Y.
            view.m_252781_(Axis.f_252403_.m_252977_(roll));
            view.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
            view.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        }
        private Vector4f project(Vec3 world) {
            Vec3 relative = world.m_82546_(event.getCamera().m_90583_());
            Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1);
            // JOML multiplies the matrix onto the vector, so the view rotation applies first and
            // the event's projection second.
            clip.mul(view.m_85850_().m_252922_());
            clip.mul(event.getProjectionMatrix());
            // Points behind or very near the camera, with clip w at or below 0.05, are rejected
            // before the divide, which would otherwise flip or blow up.
            if (!Float.isFinite(clip.w) || clip.w <= 0.05F) return null;
            // After the perspective divide, x and y are in device coordinates, the form draw
            // expects once its matrices are identity.
            clip.div(clip.w);
            return Float.isFinite(clip.x) && Float.isFinite(clip.y) && Float.isFinite(clip.z) ? clip : null;
        }
    }
    // Smoothed hand positions per sheet, eased towards the target each frame.
    private static final class GripSpring {
        /**
         * Grip positions relative to the sheet origin, matching the targets, which have the origin
         * subtracted.
         */
        private Vec3 left, right;
        /**
         * Starts at zero; the first update finds a large gap and snaps to the target, which the
         * spring already holds.
         */
        private double lastTime;
        private GripSpring(Vec3 left, Vec3 right) { this.left = left; this.right = right; }
    }
    // Maps sheet-local coordinates in [-1, 1] to world positions.
    private static final class Basis {
        /**
         * Origin is the interpolated sheet position, normal faces out of the sheet, and right and
         * up span its plane.
         */
        private final Vec3 origin, normal, right, up, leftGrip, rightGrip;
        private final double halfWidth, halfHeight, impactPush, impactDent;
        private final double age, contactAge, contactX, contactY, formation;
        private final int grabSide;
        private final boolean foldStyle, mantleStyle, shatterStyle, breaking;
        private Basis(UroSkySurfaceEntity sheet, float partialTick, double age) {
            this.age = age;
            foldStyle = sheet.style() == 1;
            mantleStyle = sheet.style() == 2;
            shatterStyle = sheet.style() == 3;
            grabSide = sheet.grabSide();
            // A contact age of -1 turns off every contact effect when the style is not fold.
            contactAge = foldStyle ? sheet.m_9236_().m_46467_() + partialTick - sheet.contactTick() : -1.0;
            contactX = sheet.contactX();
            contactY = sheet.contactY();
            double castAge = sheet.m_9236_().m_46467_() + partialTick - sheet.castStart();
            // The reveal ramps from 0 to 1 over 4 ticks after the cast, and any recorded contact
            // forces it to at least 0.72.
            double reveal = Mth.m_14008_(castAge / 4.0, 0, 1);
            if (sheet.contactTick() != Long.MIN_VALUE) reveal = Math.max(reveal, 0.72);
            // Fold formation smoothsteps the reveal, e.g. 0.72 gives about 0.81; shatter formation
            // grows from tick 12 to tick 24 after the cast, never below 0.03.
            formation = foldStyle ? reveal * reveal * (3.0 - 2.0 * reveal)
                    : shatterStyle ? Mth.m_14008_((castAge - 12.0) / 12.0, 0.03, 1.0) : 1.0;
            breaking = sheet.phase() == 2;
            origin = sheet.m_20318_(partialTick);
            normal = Vec3.m_82498_(sheet.surfacePitch(),
                    sheet.surfaceYaw()).m_82541_();
            double yaw = Math.toRadians(sheet.surfaceYaw());
            // Right is horizontal and perpendicular to the normal for any pitch, and up is the
            // cross product, so the three axes are orthonormal.
            right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            up = normal.m_82537_(right).m_82541_();
            // Style 0 scales with charge (charge 0 gives 0.75 and 1 gives 1) and is stretched 2.1
            // times wide and 1.35 times tall, e.g. width 4 at full charge gives half-width 4.2.
            double scale = breaking ? 1 : 0.75 + 0.25 * sheet.charge();
            halfWidth = foldStyle || mantleStyle || shatterStyle
                    ? sheet.surfaceWidth() * 0.5 : sheet.surfaceWidth() * scale * 0.5 * 2.1;
            halfHeight = foldStyle || mantleStyle || shatterStyle
                    ? sheet.surfaceHeight() * 0.5 : sheet.surfaceHeight() * scale * 0.5 * 1.35;
            // During phase 2 the center pushes out 0.16 per tick, capped at 0.5 from about 3.1
            // ticks, while a 0.22 dent vanishes over the first 1.25 ticks.
            impactPush = sheet.phase() == 2
                    ? Math.min(0.5, Math.max(0, age) * 0.16) : 0;
            impactDent = sheet.phase() == 2
                    ? 0.22 * Math.max(0, 1 - age / 1.25) : 0;
            // A breaking sheet ignores grips entirely and leaves its spring untouched.
            if (breaking) {
                leftGrip = rightGrip = Vec3.f_82478_;
                return;
            }
            // With no owner found, each grip rests 0.7 behind the sheet along its normal at the
            // usual grip points.
            Entity owner = sheet.m_9236_().m_6815_(sheet.ownerId());
            Vec3 targetLeft, targetRight;
            if (owner != null) {
                double tick = UroSkyAnimation.clipTick(sheet, partialTick);
                targetLeft = hand(owner, tick, false, partialTick).m_82546_(origin);
                targetRight = hand(owner, tick, true, partialTick).m_82546_(origin);
            } else {
                targetLeft = base(-0.91, 0.02).m_82549_(normal.m_82490_(-0.7));
                targetRight = base(0.91, 0.02).m_82549_(normal.m_82490_(-0.7));
            }
            // A new spring starts at the current targets, so the first frame does not jump.
            GripSpring spring = GRIPS.computeIfAbsent(sheet,
                    ignored -> new GripSpring(targetLeft, targetRight));
            double time = sheet.m_9236_().m_46467_() + partialTick;
            // Eases at 0.45 per tick, e.g. one elapsed tick moves 1 - e^-0.45, about 36% of the
            // way; zero elapsed time moves nothing.
            double response = Mth.m_14008_(1.0 - Math.exp(-Math.max(0, time - spring.lastTime) * 0.45), 0, 1);
            spring.left = spring.left.m_165921_(targetLeft, response);
            spring.right = spring.right.m_165921_(targetRight, response);
            spring.lastTime = time;
            leftGrip = spring.left;
            rightGrip = spring.right;
        }
        /**
         * Places a hand in world space from the owner's pose: an arm offset is rotated by the
         * sampled keyframe angles and then laid onto the owner's right, up and look axes.
         */
        private Vec3 hand(Entity owner, double tick, boolean isRight, float partialTick) {
            // With a grab side set, the hand on the other side uses a small pitch-only pose while
            // the grabbing hand uses the full fold pose.
            double[][] foldPose = grabSide > 0 && !isRight || grabSide < 0 && isRight
                    ? new double[][] {
                    {0,0,0},{-12,0,0},{-25,0,0},{-24,0,0},{-15,0,0},{0,0,0}
            } : isRight ? FOLD_RIGHT_POSE : FOLD_LEFT_POSE;
            double[] pose = foldStyle ? sample(foldPose, FOLD_POSE_TICKS, tick)
                    : sample(isRight ? RIGHT_POSE : LEFT_POSE, POSE_TICKS, tick);
            double xr = Math.toRadians(pose[0]), yr = Math.toRadians(pose[1]), zr = Math.toRadians(pose[2]);
            double side = isRight ? 1.0 : -1.0;
            // The unrotated hand sits 0.31 to the side and 0.66 below the shoulder, then is
            // rotated about z, x and y in that order.
            double localX = side * 0.31, localY = -0.66;
            double x = localX * Math.cos(zr) - localY * Math.sin(zr);
            double y = localX * Math.sin(zr) + localY * Math.cos(zr), z = y * Math.sin(xr);
            y *= Math.cos(xr);
            double xYaw = x * Math.cos(yr) + z * Math.sin(yr);
            double zYaw = z * Math.cos(yr) - x * Math.sin(yr);
            Vec3 ownerNormal = owner.m_20154_().m_82541_();
            double ownerYaw = Math.toRadians(owner.m_146908_());
            Vec3 ownerRight = new Vec3(Math.cos(ownerYaw), 0, Math.sin(ownerYaw));
            Vec3 ownerUp = ownerNormal.m_82537_(ownerRight).m_82541_();
            // The shoulder is taken at 75% of the owner's bounding box height, and the hand ends
            // 0.22 further along the look direction.
            Vec3 shoulder = owner.m_20318_(partialTick).m_82520_(0, owner.m_20206_() * 0.75, 0);
            return shoulder.m_82549_(ownerRight.m_82490_(xYaw)).m_82549_(ownerUp.m_82490_(y))
                    .m_82549_(ownerNormal.m_82490_(zYaw + 0.22));
        }
        // Smoothstep interpolation between keyframed arm rotations.
        private static double[] sample(double[][] poses, int[] ticks, double tick) {
            // Finds the segment holding the tick but never passes the last one, so ticks past the
            // end clamp to the final pose; e.g. tick 9 on POSE_TICKS picks segment 8 to 10 with f
            // = 0.5, giving {-87, 20, 0} on the right.
            int i = 0;
            while (i < ticks.length - 2 && tick > ticks[i + 1]) i++;
            double f = Mth.m_14008_((tick - ticks[i]) / (ticks[i + 1] - ticks[i]), 0, 1);
            f = f * f * (3.0 - 2.0 * f);
            return new double[] {
                    poses[i][0] + (poses[i + 1][0] - poses[i][0]) * f,
                    poses[i][1] + (poses[i + 1][1] - poses[i][1]) * f,
                    poses[i][2] + (poses[i + 1][2] - poses[i][2]) * f
            };
        }
        /**
         * Returns an in-plane offset from the origin, scaled by the half sizes, with no normal
         * component.
         */
        private Vec3 base(double x, double y) { return right.m_82490_(x * halfWidth).m_82549_(up.m_82490_(y * halfHeight)); }
        private static double fold(double x, double y) {
            // The fold height is in world units along the normal, not scaled by sheet size; the
            // two sine terms together stay within ±0.25.
            return 0.18 * Math.sin(8.5 * x + 2.2 * y + 0.7 * Math.sin(4.0 * y))
                    + 0.07 * Math.sin(13.0 * x - 3.4 * y);
        }
        // Ternary search for the local maximum of the fold near the given crest.
        private double foldCrestX(int index, double y) {
            // Estimates the x where the main sine term peaks for this crest index, ignoring the
            // smaller ripple, and returns NaN when that falls outside the sheet.
            double phase = (Math.PI / 2.0 + 2.0 * Math.PI * index
                    - 2.2 * y - 0.7 * Math.sin(4.0 * y)) / 8.5;
            if (phase < -0.94 || phase > 0.94) return Double.NaN;
            // Searches ±0.18 around the estimate; 18 rounds shrink the interval by (2/3)^18, so a
            // 0.36 window ends about 0.00024 wide.
            double lo = Math.max(-0.94, phase - 0.18), hi = Math.min(0.94, phase + 0.18);
            for (int i = 0; i < 18; i++) {
                double a = lo + (hi - lo) / 3.0, b = hi - (hi - lo) / 3.0;
                if (fold(a, y) < fold(b, y)) lo = a; else hi = b;
            }
            return (lo + hi) * 0.5;
        }
        /**
         * Maps local (x, y) to a world position, layering in-plane placement, fold height, impact
         * bulge and dent, then the grip pulls for non-breaking sheets.
         */
        private Vec3 world(double x, double y) {
            if (mantleStyle) {
                double angle = x * 1.75;
                double breathe = 0.03 * Math.sin(sheetTime() * 0.18 + y * 3.0);
                return origin.m_82549_(right.m_82490_(Math.sin(angle) * (halfWidth + breathe)))
                        .m_82549_(normal.m_82490_(Math.cos(angle) * (halfWidth + breathe)))
                        .m_82549_(up.m_82490_(y * halfHeight))
                        .m_82549_(normal.m_82490_(0.025 * Math.sin(8.0 * y + 4.0 * x
                                + sheetTime() * 0.12)));
            }
            double edge = Math.max(Math.abs(x), Math.abs(y));
            // Beyond 0.72 from the center in the larger axis, a lobed factor between about 0.915
            // and 1.085 roughens the outline.
            double contour = edge > 0.72 ? 1.0
                    + 0.055 * Math.sin(5.0 * Math.atan2(y, x))
                    + 0.03 * Math.sin(11.0 * Math.atan2(y, x)) : 1.0;
            double px = x, py = y;
            if (foldStyle && !breaking && contactAge >= 0 && contactAge < 3.0) {
                double dx = x - contactX;
                double dy = y - contactY;
                double pinch = 0.16 * (1.0 - contactAge / 3.0)
                        * Math.exp(-(dx * dx + dy * dy) * 12.0);
                px -= dx * pinch;
                py -= dy * pinch;
            }
            // Fold and shatter sheets scale their plane by formation while forming; style 0 and
            // breaking sheets use full size.
            Vec3 local = base(px * contour * (foldStyle || shatterStyle
                            ? breaking ? 1 : formation : 1),
                    py * contour * (foldStyle || shatterStyle
                            ? breaking ? 1 : formation : 1));
            double fold = fold(x, y)
                    * (foldStyle ? 1.0 + 0.035 * Math.sin((sheetTime() + x * 2.0) * 0.25) : 1.0);
            // A narrow central bulge driven by impactPush, wider along x than along y.
            double shock = impactPush * Math.exp(-(x * x * 18 + y * y * 26));
            double wave = 0;
            if (foldStyle && contactAge >= 0 && contactAge < 8.0) {
                double radius = Math.hypot(x - contactX, y - contactY);
                wave = 0.11 * Math.exp(-Math.pow((radius - (0.1 + contactAge * 0.19)) / 0.12, 2))
                        * (1.0 - contactAge / 8.0);
            }
            // The fold is tapered towards the top and bottom, to 65% at y = ±1, before the bulge
            // and ring are added and the dent subtracted.
            local = local.m_82549_(normal.m_82490_(fold * (1 - 0.35 * y * y) + shock + wave
                    - impactDent * Math.exp(-(x * x + y * y) * 18)));
            // Breaking sheets skip all grip terms, matching the zero grips set in the constructor.
            if (breaking) return origin.m_82549_(local);
            if (shatterStyle) return origin.m_82549_(local.m_82549_(normal.m_82490_(0.12 * (1 - x * x) * (1 - y * y))));
            if (foldStyle) {
                double l = Math.exp(-((x + 0.91) * (x + 0.91) + (y - 0.02) * (y - 0.02)) * 11.0);
                double r = Math.exp(-((x - 0.91) * (x - 0.91) + (y - 0.02) * (y - 0.02)) * 11.0);
                double side = grabSide;
                double leftSweep = contactAge < 0 ? 0
                        : Math.min(1.6, Math.max(0, contactAge - 1.0) * 0.22);
                double curl = contactAge < 0 ? 0
                        : Math.sin((x + 1.0) * Math.PI * 0.5)
                        * Math.min(1.0, contactAge / 5.0) * 0.7;
                return origin.m_82549_(local).m_82549_(right.m_82490_(leftSweep * (0.8 + 0.2 * x)))
                        .m_82549_(normal.m_82490_(curl))
                        .m_82549_(leftGrip.m_82549_(rightGrip).m_82490_(0.5 * (1 - formation)))
                        .m_82549_(leftGrip.m_82546_(base(-0.91, 0.02))
                                .m_82490_(l * (side <= 0 ? 1 : 0.2)))
                        .m_82549_(rightGrip.m_82546_(base(0.91, 0.02))
                                .m_82490_(r * (side >= 0 ? 1 : 0.2)));
            }
            // Gaussian weights around each grip point, 1 at the point itself, e.g. about 0.37 at
            // distance 0.3.
            double l = Math.exp(-((x + 0.91) * (x + 0.91) + (y - 0.02) * (y - 0.02)) * 11.0);
            double r = Math.exp(-((x - 0.91) * (x - 0.91) + (y - 0.02) * (y - 0.02)) * 11.0);
            double pleat = 0;
            // Pleats are skipped where both grip weights are negligible.
            if (l + r > 0.001) for (int i = 0; i < 6; i++) {
                double angle = (i - 2.5) * 0.28;
                double lineL = Math.abs(y - 0.02 - Math.sin(angle) * (-x - 0.91));
                double lineR = Math.abs(y - 0.02 - Math.sin(angle) * (x - 0.91));
                // Each pleat is a narrow ridge 0.018 high along one crease angle, scaled by that
                // side's grip weight.
                pleat += Math.exp(-lineL * lineL * 360) * l * 0.018
                        + Math.exp(-lineR * lineR * 360) * r * 0.018;
            }
            // Each grip region is moved by how far its grip sits from its rest point, so the sheet
            // at a grip point follows that hand.
            return origin.m_82549_(local).m_82549_(normal.m_82490_(pleat))
                    .m_82549_(leftGrip.m_82546_(base(-0.91, 0.02)).m_82490_(l))
                    .m_82549_(rightGrip.m_82546_(base(0.91, 0.02)).m_82490_(r));
        }
        /**
         * Sheet time is the phase age, so the time-driven motions restart whenever the phase
         * changes.
         */
        private double sheetTime() { return age; }
    }
}
