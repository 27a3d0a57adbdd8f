/*
 * Renders the blood shield as a GeckoLib model that grows in, gently breathes when close, spins
 * slowly and flattens as it dissolves. Its texture scrolls through a wrapping vertex consumer.
 * m_7392_ gates on visibility and the render budget, draws the model, adds a fading impact ring,
 * and for an extended shield draws a second stretched copy reaching toward its owner. The flow
 * wrapper is per-renderer state refilled on every actuallyRender call, and the ROTATION quaternion
 * is static and reset on each use.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.ModuleYujiBloodShieldModel;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodShieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ModuleYujiBloodShieldRenderer
    extends GeoEntityRenderer<ModuleYujiBloodShieldEntity> {
  /**
   * One wrapper per renderer; its target and offset are overwritten before each model draw passes
   * through it.
   */
  private final FlowConsumer flow = new FlowConsumer();
  /**
   * Shared by all instances; every use starts with rotationY, so an earlier value never leaks into
   * a later one.
   */
  private static final Quaternionf ROTATION = new Quaternionf();
  private final ModuleYujiRenderBudget budget = new ModuleYujiRenderBudget();

  public ModuleYujiBloodShieldRenderer(EntityRendererProvider.Context context) {
    super(context, new ModuleYujiBloodShieldModel());
    this.f_114477_ = 0.0F;
  }

  @Override
  public boolean m_6512_(ModuleYujiBloodShieldEntity entity) {
    return false;
  }

  @Override
  public RenderType getRenderType(
      ModuleYujiBloodShieldEntity entity, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
    return RenderType.m_110470_(texture);
  }

  @Override
  protected void applyRotations(
      ModuleYujiBloodShieldEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
    // Grows vertically over the first 6 age units (age 3 gives 0.5). The 0.01 floor keeps the Y
    // scale from reaching zero.
    float form = Mth.m_14036_(entity.age(partialTick) / 6.0F, 0.01F, 1.0F);
    float dissolve = entity.dissolve(partialTick);
    boolean close = ModuleYujiRenderBudget.lod(
        entity.m_20238_(this.f_114476_.f_114358_.m_90583_())) == 0;
    // Breathing (±2.5% at a 0.18 rate) applies only at LOD 0; farther shields stay at their plain
    // radius.
    float breathe = close
        ? 1.0F + 0.025F * (float) Math.sin(entity.age(partialTick) * 0.18)
        : 1.0F;
    float radius = entity.radius() * breathe;
    // Dissolve squashes Y to 1-0.97*d and widens X and Z by 1+0.12*d. At d = 1 that is 0.03 and
    // 1.12.
    poseStack.m_85841_(
        radius * (1.0F + dissolve * 0.12F),
        radius * form * (1.0F - dissolve * 0.97F),
        radius * (1.0F + dissolve * 0.12F));
    // Spins 0.6 degrees per age unit about Y.
    poseStack.m_252781_(ROTATION
        .rotationY((float) Math.toRadians(entity.age(partialTick) * 0.6F)));
  }

  @Override
  public void actuallyRender(PoseStack poseStack, ModuleYujiBloodShieldEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    flow.target = buffer;
    // The offset grows more negative with age; age 100 gives -0.9.
    flow.offset = -animatable.age(partialTick) * 0.009F;
    super.actuallyRender(
        poseStack,
        animatable,
        model,
        renderType,
        bufferSource,
        flow,
        isReRender,
        partialTick,
        packedLight,
        packedOverlay,
        1.0F,
        1.0F,
        1.0F,
        (1.0F - animatable.dissolve(partialTick)) * 0.85F);
  }

  @Override
  public void m_7392_(ModuleYujiBloodShieldEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    if (!ModuleYujiRenderBudget.visible(entity)) {
      return;
    }
    // Everything drawn below uses the buffer source returned by the budget for this squared camera
    // distance.
    bufferSource = budget.begin(
        bufferSource, entity.m_20238_(this.f_114476_.f_114358_.m_90583_()), 312, 164, 148);
    // Checked after budget.begin, so a fully dissolved shield still goes through the budget call.
    if (entity.dissolve(partialTick) >= 1.0F) {
      return;
    }
    super.m_7392_(
        entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    ModuleYujiBloodShieldRenderer.renderImpact(
        entity, partialTick, poseStack, bufferSource);
    Entity owner = entity.owner();
    if (entity.extended() && owner != null) {
      // Offset from the shield to its owner on each axis, with both positions blended by
      // partialTick between previous and current values.
      double targetX = Mth.m_14139_(partialTick, owner.f_19854_, owner.m_20185_()) -
          Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
      double targetY = Mth.m_14139_(partialTick, owner.f_19855_, owner.m_20186_()) -
          Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
      double targetZ = Mth.m_14139_(partialTick, owner.f_19856_, owner.m_20189_()) -
          Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
      double horizontalDistance = Math.sqrt(targetX * targetX + targetZ * targetZ);
      // No bridge when the owner stands horizontally inside the shield radius.
      if (horizontalDistance < entity.radius()) {
        return;
      }

      poseStack.m_85836_();
      // Moves to the midpoint, yaws toward the owner, and stretches Z so the copy spans the gap. A
      // distance of 6 with radius 2 gives 6/4+0.7 = 2.2.
      poseStack.m_85837_(targetX * 0.5D, targetY * 0.5D, targetZ * 0.5D);
      poseStack.m_252781_(ROTATION.rotationY((float) Math.toRadians((float) Math.toDegrees(Math.atan2(targetX, targetZ)))));
      poseStack.m_85841_(0.7F, 0.7F, (float) ((horizontalDistance / (2.0F * entity.radius())) + 0.7D));
      super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
      poseStack.m_85849_();
    }
  }

  // Expanding impact ring just outside the shield sphere.
  private static void renderImpact(ModuleYujiBloodShieldEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
    // The ring lives for 8 age units and fades linearly over them.
    float impactAge = entity.impactAge(partialTick);
    if (impactAge < 0.0f || impactAge >= 8.0f) {
      return;
    }
    Vector3f raw = entity.impactNormal();
    double nx = raw.x();
    double ny = raw.y();
    double nz = raw.z();
    double nLen = Math.sqrt(nx * nx + ny * ny + nz * nz);
    if (nLen < 1.0e-8) {
      return;
    }
    nx /= nLen;
    ny /= nLen;
    nz /= nLen;

    // Builds a tangent perpendicular to the impact normal, switching reference when the normal is
    // near vertical. Either branch keeps its length at least sqrt(0.19), so the division is safe.
    double tx = Math.abs(ny) > 0.9 ? 0.0 : -nz;
    double ty = Math.abs(ny) > 0.9 ? nz : 0.0;
    double tz = Math.abs(ny) > 0.9 ? -ny : nx;
    double tLen = Math.sqrt(tx * tx + ty * ty + tz * tz);
    tx /= tLen;
    ty /= tLen;
    tz /= tLen;

    double bx = ny * tz - nz * ty;
    double by = nz * tx - nx * tz;
    double bz = nx * ty - ny * tx;
    VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110502_());
    float alpha = (1.0f - impactAge / 8.0f) * (1.0f - entity.dissolve(partialTick)) * 0.7f;
    // Polar opening widens by 0.06 per age unit from 0.04, reaching about 0.51 rad by age 7.9.
    double openness = 0.04 + impactAge * 0.06;

    // Sixteen quads, each spanning PI/8 of azimuth and 0.036 rad of polar width around the opening
    // angle.
    for (int lon = 0; lon < 16; ++lon) {
      for (int index = 0; index < 4; ++index) {
        int band = index == 0 || index == 3 ? 0 : 1;
        int ring = lon + (index >= 2 ? 1 : 0);
        double polar = openness + (band == 0 ? -0.018 : 0.018);
        double azimuth = ring * Math.PI / 8.0;
        double cp = Math.cos(polar);
        double sp = Math.sin(polar);
        double ca = Math.cos(azimuth);
        double sa = Math.sin(azimuth);
        double radius = entity.radius() * 1.045;
        double px = radius * (nx * cp + tx * (ca * sp) + bx * (sa * sp));
        // Y is floored at 0.02 so the ring never dips below the shield's base plane.
        double py = Math.max(0.02, radius * (ny * cp + ty * (ca * sp) + by * (sa * sp)));
        double pz = radius * (nz * cp + tz * (ca * sp) + bz * (sa * sp));
        buffer.m_252986_(poseStack.m_85850_().m_252922_(), (float) px, (float) py, (float) pz)
            .m_85950_(0.85f, 0.07f, 0.13f, alpha)
            .m_5752_();
      }
    }
  }

  /**
   * Forwards every call to target unchanged except texture V, returning itself so chained calls
   * stay inside the wrapper.
   */
  private static final class FlowConsumer implements VertexConsumer {
    VertexConsumer target;
    float offset;

    public VertexConsumer m_5483_(double x, double y, double z) {
      target.m_5483_(x, y, z);
      return this;
    }

    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
      target.m_6122_(red, green, blue, alpha);
      return this;
    }

    // Scrolls V by the flow offset on the left half of the texture only.
    public VertexConsumer m_7421_(float u, float v) {
      target.m_7421_(u, u > 0.5F ? v : v + offset);
      return this;
    }

    public VertexConsumer m_7122_(int u, int v) {
      target.m_7122_(u, v);
      return this;
    }

    public VertexConsumer m_7120_(int u, int v) {
      target.m_7120_(u, v);
      return this;
    }

    public VertexConsumer m_5601_(float normalX, float normalY, float normalZ) {
      target.m_5601_(normalX, normalY, normalZ);
      return this;
    }

    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
      target.m_252986_(matrix, x, y, z);
      return this;
    }

    public VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
      target.m_252939_(matrix, x, y, z);
      return this;
    }

    public void m_5752_() {
      target.m_5752_();
    }

    public void m_7404_(int x, int y, int z, int w) {
      target.m_7404_(x, y, z, w);
    }

    public void m_141991_() {
      target.m_141991_();
    }
  }
}
