/*
 * Draws a swarm entity as blood-red spear heads, plus short rays wherever an arrow has ended,
 * while keeping within a per-frame quad budget. The culling override passes only when both the
 * budget and the frustum allow it, and only then marks the entity visible. Rendering skips
 * zero-intensity scenes and phase 1, then picks a level of detail from camera distance and
 * coarsens it until every pending head fits. It then fills the shared six-slot arrow array for
 * each index and draws that arrow. The budget, spear-head renderer and scratch array belong to
 * this renderer instance and are reused for every entity it draws.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiSwarmEntity;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiSwarmMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The moving silhouette of Yuji's Blood Needle swarm.
 */
public final class ModuleYujiSwarmRenderer extends EntityRenderer<ModuleYujiSwarmEntity> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("jujutsucraftaddon", "textures/entity/blood_needle.png");
    private static final RenderType MATERIAL = RenderType.m_110473_(TEXTURE);

    private final ModuleYujiRenderBudget budget = new ModuleYujiRenderBudget();
    private final double[] arrow = new double[6];
    private final ModuleYujiSpearHeadRenderer spearHead = new ModuleYujiSpearHeadRenderer();

    public ModuleYujiSwarmRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(ModuleYujiSwarmEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(ModuleYujiSwarmEntity entity, Frustum frustum,
            double x, double y, double z) {
        // The budget check runs first, so the frustum test and markVisible are skipped whenever
        // the budget rejects the entity.
        boolean visible = ModuleYujiRenderBudget.visible(entity) && super.m_5523_(entity, frustum, x, y, z);
        if (visible) {
            entity.markVisible();
        }
        return visible;
    }

    @Override
    public void m_7392_(ModuleYujiSwarmEntity entity, float yaw, float partial,
            PoseStack pose, MultiBufferSource rawBuffers, int light) {
        if (!ModuleYujiRenderBudget.visible(entity)) {
            return;
        }
        CompoundTag scene = entity.scene();
        if (scene.m_128457_("intensity") <= 0.0F) {
            return;
        }
        int phase = entity.phase();
        if (phase == 1) {
            return;
        }
        // The same distance value both picks the starting detail level and is handed to the budget
        // when it opens the wrapped buffers.
        double cameraDistance = entity.m_20238_(this.f_114476_.f_114358_.m_90583_());
        int lod = ModuleYujiRenderBudget.lod(cameraDistance);
        MultiBufferSource buffers =
                this.budget.begin(rawBuffers, cameraDistance, 2000, 1600, 800);
        VertexConsumer blood = buffers.m_6299_(MATERIAL);
        // Outside phase 8 the heads are fully opaque; in phase 8, alpha is one minus the clamped
        // ratio of phase age to endTicks, so the swarm fades out over the end phase.
        float alpha = phase == 8
                ? (float) (1.0 - ModuleYujiSwarmMath.clamp(
                        entity.phaseAge(partial) / scene.m_128451_("endTicks"))) : 1.0F;
        this.spearHead.configure();
        // Arrows whose end time is negative have not ended yet, and each still needs a spear head;
        // this count drives both the detail loop and the per-head allowance below.
        int remainingHeads = 0;
        for (int index = 0; index < entity.renderCount(); index++) {
            if (entity.renderEnded(index) < 0L) {
                remainingHeads++;
            }
        }
        // Coarsen the head detail until all remaining heads fit into the quad budget.
        while (lod < 2 && (long) remainingHeads * this.spearHead.quads(lod)
                > this.budget.remainingQuads()) {
            // For example, with 12 heads at 40 quads each and 300 quads left, 480 exceeds 300 and
            // lod is raised. It stops at 2 even if heads still do not fit, and the per-head check
            // below then drops whatever cannot be drawn.
            lod++;
        }
        Vec3 camera = this.f_114476_.f_114358_.m_90583_();
        // The camera position relative to the entity; subtracting each arrow's first three slots
        // gives the view vector handed to the head renderer.
        double cameraX = camera.f_82479_ - entity.m_20185_();
        double cameraY = camera.f_82480_ - entity.m_20186_();
        double cameraZ = camera.f_82481_ - entity.m_20189_();
        for (int index = 0; index < entity.renderCount() && !this.budget.exhausted(); index++) {
            entity.fillRenderArrow(index, partial, this.arrow);
            long ended = entity.renderEnded(index);
            if (ended >= 0L) {
                // Ticks since the arrow ended, including the partial tick, so the rays grow
                // smoothly between ticks.
                double age = entity.m_9236_().m_46467_() + partial - ended;
                if (age < 3.0) {
                    for (int ray = 0; ray < 4; ray++) {
                        // There are four rays, a quarter turn apart and offset by 0.3 radians. At
                        // age 1.5 each reaches 0.3 outward, rises 0.1875 and has alpha 0.5; the
                        // rays vanish at age 3.
                        double angle = ray * Math.PI / 2.0 + 0.3;
                        line(blood, pose,
                                this.arrow[0], this.arrow[1], this.arrow[2],
                                this.arrow[0] + Math.cos(angle) * (0.15 + age * 0.1),
                                this.arrow[1] + 0.15 + age * 0.025,
                                this.arrow[2] + Math.sin(angle) * (0.15 + age * 0.1),
                                0.025F, (float) (1.0 - age / 3.0), light);
                    }
                }
            } else {
                // Decrementing first means the count now covers only the heads after this one.
                remainingHeads--;
                if (this.spearHead.quads(lod) <= this.budget.remainingQuads()) {
                    // Each later head keeps a full head's worth of quads in reserve. With 500
                    // quads left and 3 later heads at 100 each, this head may use up to 200.
                    this.spearHead.limitQuads(this.budget.remainingQuads()
                            - remainingHeads * this.spearHead.quads(lod));
                    this.spearHead.draw(blood, pose, lod, false,
                            scene.m_128451_("seed"), index, entity.age(partial), alpha,
                            this.arrow[0], this.arrow[1], this.arrow[2],
                            this.arrow[3], this.arrow[4], this.arrow[5],
                            cameraX - this.arrow[0], cameraY - this.arrow[1],
                            cameraZ - this.arrow[2]);
                }
            }
        }
    }

    /**
     * Draws a segment from a to b as two crossing quads, so it is visible from any side; width is
     * the half-width of each quad.
     */
    private static void line(VertexConsumer blood, PoseStack pose,
            double ax, double ay, double az, double bx, double by, double bz,
            float width, float alpha, int light) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0E-8) {
            return;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        // A horizontal perpendicular to the direction. A vertical segment makes it zero, so the
        // code falls back to the x axis.
        double nx = -dz;
        double ny = 0.0;
        double nz = dx;
        length = Math.hypot(nx, nz);
        if (length < 1.0E-8) {
            nx = 1.0;
            ny = 0.0;
            nz = 0.0;
            length = 1.0;
        }
        nx /= length;
        nz /= length;
        for (int plane = 0; plane < 2; plane++) {
            for (int corner = 0; corner < 4; corner++) {
                // The second plane's offset is the cross product of the direction and the first
                // offset, which is perpendicular to both.
                double ox = plane == 0 ? nx : dy * nz;
                double oy = plane == 0 ? ny : dz * nx - dx * nz;
                double oz = plane == 0 ? nz : -dy * nx;
                // The corners go a, b, b, a, with the first two on the negative side, which traces
                // the quad's outline in order.
                boolean end = corner == 1 || corner == 2;
                double side = corner < 2 ? -width : width;
                vertex(blood, pose,
                        (end ? bx : ax) + ox * side,
                        (end ? by : ay) + oy * side,
                        (end ? bz : az) + oz * side, alpha, 0.5F, light);
            }
        }
    }

    /**
     * Every vertex gets the same texture coordinate, a fixed blood tint with only the red channel
     * and alpha varying, and an upward normal.
     */
    private static void vertex(VertexConsumer blood, PoseStack pose,
            double x, double y, double z, float alpha, float red, int light) {
        blood.m_252986_(pose.m_85850_().m_252922_(), (float) x, (float) y, (float) z)
                .m_85950_(red, 0.025F, 0.065F, alpha).m_7421_(0.98828125F, 0.9453125F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
