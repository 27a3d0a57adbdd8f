/*
 * Draws the client-side visuals of ModuleYujiVisualEntity, choosing one of several shapes by the
 * entity's integer style: slash quads, a cut globe, a cleave net, a dismantle cross, a cut path, a
 * convergence spindle, a blood trail, a piercing blood orb with inflowing strands and a release
 * ring, and a swarm source sphere. The overriding draw method brackets all work in
 * ModuleYujiBloodRibbonRenderer.begin and end, replaces the buffer source with one from a
 * per-renderer ModuleYujiRenderBudget, then dispatches by style. The instance arrays center,
 * armFrom and armTo and the static ROTATION quaternion are scratch state overwritten by helpers,
 * so the piercing helpers depend on running in the order the code calls them. Nearly all geometry
 * ends in vertex(), which emits quads with fixed overlay and light values.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiPiercingOrbMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiSwarmMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The instance arrays below are overwritten by each piercing or swarm draw, so a value read from
 * them is valid only until the next helper that fills them.
 */
public final class ModuleYujiVisualRenderer extends EntityRenderer<ModuleYujiVisualEntity> {
   private static final ResourceLocation RED_SLASH = new ResourceLocation("jujutsucraftaddon", "textures/particle/dismantle_line.png");
   private static final ResourceLocation WHITE_SLASH = new ResourceLocation("jujutsucraftaddon", "textures/particle/horizontal_slash_1_4.png");
   private static final ResourceLocation SLASH_SUKUNA = new ResourceLocation("jujutsucraft", "textures/entities/slash_sukuna.png");
   private static final ResourceLocation BLOOD_BODY = new ResourceLocation("jujutsucraftaddon", "textures/particle/blood_red_1.png");
   /**
    * A cleave-net line is split into this many equal cells, and each dash covers SHELL_DASH_FILL
    * (58%) of its cell, centred in it, leaving gaps between dashes.
    */
   private static final int SHELL_DASH_COUNT = 6;
   private static final double SHELL_DASH_FILL = 0.58;
   private static final float[] BLOOD_WINE = new float[]{0.38431373F, 0.043137256F, 0.1254902F};
   private static final float[] BLOOD_CARMINE = new float[]{0.7254902F, 0.08627451F, 0.21176471F};
   private static final double[] BLOOD_BAND_EDGES = new double[]{-1.0, -0.84, 0.84, 1.0};
   private static final ResourceLocation PIERCING_BLOOD = new ResourceLocation("jujutsucraftaddon", "textures/entity/blood_needle.png");
   /**
    * Holds two 3D points: indices 0–2 and 3–5 are the two arm points written by fillArmPoint, and
    * indices 0–2 alone are reused as the orb centre written by fillOrbCenter.
    */
   private final double[] center = new double[6];
   /**
    * armFrom and armTo receive strand points from fillPiercingBackflow (start and end of one
    * strand segment); armFrom[0..2] is also reused as the release-ring centre.
    */
   private final double[] armFrom = new double[12];
   private final double[] armTo = new double[12];
   /**
    * One quaternion shared by every instance; each use first resets it through rotationY/X/Z
    * before passing it to the pose stack, so no earlier angle carries over.
    */
   private static final Quaternionf ROTATION = new Quaternionf();
   /**
    * Each renderer owns its budget; begin or beginRadial is called once per draw before any buffer
    * is requested, and the returned source is used for all later geometry.
    */
   private final ModuleYujiRenderBudget budget = new ModuleYujiRenderBudget();

   public ModuleYujiVisualRenderer(EntityRendererProvider.Context context) {
      super(context);
      this.f_114477_ = 0.0F;
   }

   @Override
   public void m_7392_(
      ModuleYujiVisualEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight
   ) {
      // begin is paired with end in the finally block, so every early return below still closes
      // the ribbon session opened here.
      ModuleYujiBloodRibbonRenderer.begin(entity, entity.getStyle(), 0);

      try {
         // Style 3 takes the full radial path only when radialFullDetail() allows it; that choice
         // also selects which visibility check is applied and which globe is drawn later.
         boolean fullRadial = entity.getStyle() == 3 && ModuleYujiRenderBudget.radialFullDetail();
         if (fullRadial ? !ModuleYujiRenderBudget.visibleRadial(entity) : !ModuleYujiRenderBudget.visible(entity)) {
            return;
         }

         // From here on bufferSource is the budgeted source, so every buffer requested by the
         // helpers below goes through the budget's distance-based limits.
         bufferSource = fullRadial
            ? this.budget.beginRadial(bufferSource)
            : this.budget.begin(bufferSource, entity.m_20238_(this.f_114476_.f_114358_.m_90583_()), 1200, 800, 320);
         // Style 10 draws nothing, but only after the visibility check and budget setup have run.
         if (entity.getStyle() == 10) {
            return;
         }

         if (entity.getStyle() == 11) {
            this.renderSwarmSource(entity, poseStack, bufferSource, partialTick);
            return;
         }

         // Style 6 is the piercing orb; it skips the world pass when the options check passes and
         // the f_91074_ entity's m_19879_ equals getArcCount(), the value renderPiercingArms uses
         // to look up the owner.
         if (entity.getStyle() == 6) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91066_.m_92176_().m_90612_() && minecraft.f_91074_ != null && entity.getArcCount() == minecraft.f_91074_.m_19879_()) {
               return;
            }

            this.renderPiercingArms(entity, poseStack, bufferSource, partialTick);
            return;
         }

         // Lifetime is raised to at least 1 so the division below never divides by zero.
         float life = Math.max(1.0F, entity.getLifetime());
         float age = entity.getVisualAge(partialTick);
         float progress = Mth.m_14036_(age / life, 0.0F, 1.0F);
         // Default fade starts after the first quarter of life: at progress 0.5 the expression is
         // 1.35 × 0.5 = 0.675, and it reaches 1 only while progress is at most about 0.26.
         float alpha = Mth.m_14036_(1.35F * (1.0F - progress), 0.0F, 1.0F);
         // These styles stay at full strength until the last two age units: with life 20 and age
         // 19 the expression is (20 − 19) / 2 = 0.5.
         if (entity.getStyle() == 3) {
            alpha = Mth.m_14036_((life - age) / 2.0F, 0.0F, 1.0F);
         } else if (entity.getStyle() == 7 || entity.getStyle() == 8 || entity.getStyle() == 5 || entity.getStyle() == 2) {
            alpha = Mth.m_14036_((life - age) / 2.0F, 0.0F, 1.0F);
         }

         // An alpha at or below 0.01 skips all drawing, but the finally block still runs end().
         if (!(alpha <= 0.01F)) {
            if (entity.getStyle() == 2) {
               this.renderBloodBody(entity, poseStack, bufferSource, partialTick, age, alpha);
               return;
            }

            // The pushed pose is popped on both branches below; the globe branch uses no rotation
            // because the sphere is symmetric about its own origin.
            poseStack.m_85836_();
            if (entity.getStyle() == 3) {
               if (fullRadial) {
                  renderCutGlobe(entity, poseStack, bufferSource, age, alpha);
               } else {
                  renderSparseCutGlobe(entity, poseStack, bufferSource, age, alpha);
               }

               poseStack.m_85849_();
            } else {
               // Rotations are applied Y, then X, then Z, from the entity's visual yaw, pitch and
               // roll, so roll turns the shape within the plane already set by yaw and pitch.
               poseStack.m_252781_(ROTATION.rotationY((float)Math.toRadians(entity.getVisualYaw())));
               poseStack.m_252781_(ROTATION.rotationX((float)Math.toRadians(entity.getVisualPitch())));
               poseStack.m_252781_(ROTATION.rotationZ((float)Math.toRadians(entity.getVisualRoll())));
               if (entity.getStyle() == 7) {
                  renderCleaveNet(entity, poseStack, bufferSource, age, alpha);
               } else if (entity.getStyle() == 8) {
                  renderDismantleCut(entity, poseStack, bufferSource, age, alpha);
               } else if (entity.getStyle() == 4) {
                  renderCutPath(entity, poseStack, bufferSource, alpha);
               } else if (entity.getStyle() == 5) {
                  renderConvergence(entity, poseStack, bufferSource, age, alpha);
               } else {
                  // Any style not matched above, including 0, 1 and 9, falls through to the slash
                  // quad.
                  renderSlash(entity, poseStack, bufferSource, alpha);
               }

               poseStack.m_85849_();
               // The superclass draw runs only on this rotated-shape branch, after the pose has
               // been restored, so it sees the untouched entity pose.
               super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
            }
         }
      } finally {
         ModuleYujiBloodRibbonRenderer.end();
      }
   }

   /**
    * Draws the blood trail as tapered ribbon segments from the entity's current position back
    * through stored trail samples, stopping once the accumulated length reaches the configured
    * limit.
    */
   private void renderBloodBody(ModuleYujiVisualEntity entity, PoseStack poses, MultiBufferSource buffers, float partial, float age, float alpha) {
      ModuleYujiBloodRibbonRenderer.writer("Visual.bloodBody");
      VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(BLOOD_BODY));
      // x, y and z come from partial, the f_1985x_ fields and the current coordinates; every
      // segment point below is made relative to them because the pose is already at the entity.
      double x = Mth.m_14139_(partial, entity.f_19854_, entity.m_20185_());
      double y = Mth.m_14139_(partial, entity.f_19855_, entity.m_20186_());
      double z = Mth.m_14139_(partial, entity.f_19856_, entity.m_20189_());
      // The trail length setting defaults to 10 and is passed with bounds 4 and 24.
      double limit = Mth.m_14008_(GameChangeManager.getValue("module_yuji.multi_piercing_blood.trail_length_blocks", 10.0), 4.0, 24.0);
      double distance = 0.0;
      Vec3 head = new Vec3(x, y, z);
      double cameraDistance = head.m_82554_(this.f_114476_.f_114358_.m_90583_());

      // Walks samples from the highest index downward, keeping head as the end of the previous
      // segment so the ribbon stays continuous; it stops when the length budget is used up.
      for (int i = entity.renderTrailSize() - 1; i >= 0 && distance < limit; i--) {
         ModuleYujiVisualEntity.BloodSample sample = entity.renderTrailSample(i);
         // Samples more than 40 age units older than the current age end the trail there, even if
         // length remains.
         if (age - sample.age() > 40.0F) {
            break;
         }

         Vec3 tail = sample.point();
         double length = head.m_82554_(tail);
         // A non-finite length ends the trail rather than emitting broken geometry.
         if (!Double.isFinite(length)) {
            break;
         }

         // Near-zero-length steps are skipped without moving head, so duplicate samples add
         // neither geometry nor distance.
         if (!(length < 1.0E-5)) {
            // The last segment is shortened to what remains of the limit: with limit 10, distance
            // 9 and a 3-block step, only 1 block (a fraction of 1/3) is kept.
            double clipped = Math.min(length, limit - distance);
            tail = head.m_165921_(tail, clipped / length);
            // Radius shrinks with the square of the used fraction: at distance 5 of 10 it is 0.22
            // × 0.25 = 0.055, further capped at 0.035 times the distance from head to the m_90583_
            // position.
            float radiusA = (float)Math.min(0.22 * Math.pow(1.0 - distance / limit, 2.0), cameraDistance * 0.035);
            float radiusB = (float)Math.min(0.22 * Math.pow(1.0 - (distance + clipped) / limit, 2.0), cameraDistance * 0.035);
            // Both ends also fade linearly with distance, so the far tip reaches alpha 0 exactly
            // at the limit.
            float fade = alpha * (float)ModuleYujiVisualMath.piercingTrailAlpha(age, sample.age());
            ModuleYujiBloodRibbonRenderer.bloodSegmentRaw(
               consumer,
               poses,
               head.f_82479_ - x,
               head.f_82480_ - y,
               head.f_82481_ - z,
               tail.f_82479_ - x,
               tail.f_82480_ - y,
               tail.f_82481_ - z,
               radiusA,
               radiusB,
               fade * (float)(1.0 - distance / limit),
               fade * (float)(1.0 - (distance + clipped) / limit)
            );
            distance += clipped;
            head = tail;
         }
      }

      // Reports the sample count and the length actually drawn for this trail.
      ModuleYujiBloodRibbonRenderer.path(entity.renderTrailSize(), distance);
   }

   /**
    * Draws the piercing scene at its owner, found by using getArcCount() as the lookup key;
    * nothing is drawn unless visual roll is positive and the owner is a LivingEntity.
    */
   private void renderPiercingArms(ModuleYujiVisualEntity scene, PoseStack poses, MultiBufferSource buffers, float partialTick) {
      if (!(scene.getVisualRoll() <= 0.0F)) {
         Entity owner = scene.m_9236_().m_6815_(scene.getArcCount());
         if (owner instanceof LivingEntity player) {
            double age = scene.getVisualAge(partialTick);
            double charge = Math.abs(scene.getGridLines());
            // The scene is drawn only until four age units past the charge time taken from
            // getGridLines().
            if (!(age >= charge + 4.0)) {
               scene.getPiercingClipTick(partialTick);
               float alpha = (float)(Math.min(1.0, age / 3.0) * Math.min(1.0, Math.max(0.0, (charge + 3.0 - age) / 3.0)));
               float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
               float yaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
               poses.m_85836_();
               // Moves the pose from the scene's interpolated position to the owner's, so
               // drawPiercing works in owner-relative space.
               poses.m_85837_(
                  Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) - Mth.m_14139_(partialTick, scene.f_19854_, scene.m_20185_()),
                  Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) - Mth.m_14139_(partialTick, scene.f_19855_, scene.m_20186_()),
                  Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) - Mth.m_14139_(partialTick, scene.f_19856_, scene.m_20189_())
               );
               // Turns by the negated interpolated f_20883_ angle, then mirrors x when m_5737_
               // reports HumanoidArm.RIGHT so one set of arm offsets serves both sides.
               poses.m_252781_(ROTATION.rotationY((float)Math.toRadians(-yaw)));
               poses.m_85841_(player.m_5737_() == HumanoidArm.RIGHT ? -1.0F : 1.0F, 1.0F, 1.0F);
               this.drawPiercing(scene, poses, buffers, partialTick, pitch);
               poses.m_85849_();
            }
         }
      }
   }

   /**
    * Separate entry point that draws the same piercing scene with pitch 0 and budget distance 0,
    * under its own ribbon begin/end pair with mode 1.
    */
   public void renderPiercingFirstPerson(ModuleYujiVisualEntity scene, PoseStack poses, MultiBufferSource buffers, float partial) {
      ModuleYujiBloodRibbonRenderer.begin(scene, scene.getStyle(), 1);

      try {
         buffers = this.budget.begin(buffers, 0.0, 1200, 800, 320);
         this.drawPiercing(scene, poses, buffers, partial, 0.0F);
      } finally {
         ModuleYujiBloodRibbonRenderer.end();
      }
   }

   /**
    * Draws the orb with its strands, then the release ring; the backflow call must come first
    * because the ring then refills center and armFrom for its own use.
    */
   private void drawPiercing(ModuleYujiVisualEntity scene, PoseStack poses, MultiBufferSource buffers, float partialTick, float pitch) {
      if (!(scene.getVisualRoll() <= 0.0F)) {
         double age = scene.getVisualAge(partialTick);
         double charge = Math.abs(scene.getGridLines());
         double tick = scene.getPiercingClipTick(partialTick);
         // Fades in over the first three age units: at age 1.5 alpha is 0.5.
         float alpha = (float)Math.min(1.0, Math.max(0.0, age / 3.0));
         VertexConsumer blood = buffers.m_6299_(RenderType.m_110473_(PIERCING_BLOOD));
         this.renderPiercingBackflow(scene, poses, blood, age, tick, pitch, alpha, partialTick);
         // A negative shotAge while held keeps the ring and the eject stretch off until release.
         double shotAge = scene.isPiercingHeld() ? -1.0 : age - charge;
         ModuleYujiBloodRibbonRenderer.writer("Visual.releaseRing");
         // The ring shows only during the first four age units after firing.
         if (shotAge >= 0.0 && shotAge < 4.0) {
            // The two arm points go into center[0..2] and center[3..5]; their midpoint becomes the
            // ring centre in armFrom[0..2].
            ModuleYujiPiercingOrbMath.fillArmPoint(tick, true, pitch, this.center, 0);
            ModuleYujiPiercingOrbMath.fillArmPoint(tick, false, pitch, this.center, 3);

            for (int i = 0; i < 3; i++) {
               this.armFrom[i] = (this.center[i] + this.center[i + 3]) * 0.5;
            }

            double aim = Math.toRadians(pitch);
            // The ring widens by 0.1 per age unit: at shotAge 2 and roll 1 the radius is (0.16 +
            // 0.2) × 1 = 0.36, never above 0.65.
            float radius = (float)Math.min(0.65, (0.16 + shotAge * 0.1) * scene.getVisualRoll());
            float ringAlpha = (float)(1.0 - shotAge / 4.0);

            // Each of the 24 arcs spans 0.45 of its 15-degree slot, leaving gaps that make a
            // dashed ring; the circle is tilted by the aim pitch through the y/z terms.
            for (int i = 0; i < 24; i++) {
               double a = (double)i * Math.PI * 2.0 / 24.0;
               double b = ((double)i + 0.45) * Math.PI * 2.0 / 24.0;
               ModuleYujiBloodRibbonRenderer.bloodSegmentRaw(
                  blood,
                  poses,
                  this.armFrom[0] + Math.cos(a) * radius,
                  this.armFrom[1] + Math.cos(aim) * Math.sin(a) * radius,
                  this.armFrom[2] + Math.sin(aim) * Math.sin(a) * radius,
                  this.armFrom[0] + Math.cos(b) * radius,
                  this.armFrom[1] + Math.cos(aim) * Math.sin(b) * radius,
                  this.armFrom[2] + Math.sin(aim) * Math.sin(b) * radius,
                  0.025F,
                  0.006F,
                  ringAlpha,
                  ringAlpha * 0.3F
               );
            }
         }
      }
   }

   /**
    * Draws the charging blood orb and, while held, three strands flowing into it with beads and
    * droplets; after release the orb stretches and fades over two age units.
    */
   private void renderPiercingBackflow(ModuleYujiVisualEntity scene, PoseStack poses, VertexConsumer blood, double age, double tick, float pitch, float alpha, float partial) {
      ModuleYujiBloodRibbonRenderer.writer("Visual.backflow");
      boolean held = scene.isPiercingHeld();
      int fireAt = Math.abs(scene.getGridLines());
      int clap = scene.getPiercingBallTicks();
      // Closing ramps from 0 to 1 over the clap ticks before firing: with clap 5, fireAt 20 and
      // age 17 it is (−3 + 5) / 5 = 0.4; a clap of 0 is divided by 1.
      double closing = held ? 0.0 : Math.max(0.0, Math.min(1.0, ((double)(age - fireAt) + (double)clap) / (double)Math.max(1, clap)));
      double shotAge = held ? -1.0 : age - fireAt;
      // Two age units after release the orb and strands are fully ejected and nothing is drawn.
      if (!(shotAge >= 2.0)) {
         double q = scene.getPiercingOrbCharge();
         // Fills center[0..2] with the orb centre for this radius; the strands below read it.
         double radius = ModuleYujiPiercingOrbMath.clapRadius(q, closing) * ModuleYujiPiercingOrbMath.growth(age);
         ModuleYujiPiercingOrbMath.fillOrbCenter(tick, pitch, radius, this.center);
         double pulse = scene.getPiercingFullPulse(partial);
         // Detail is reduced when lod is not 0: animation age is frozen at 0 and intake pulsing is
         // off.
         boolean near = ModuleYujiRenderBudget.lod(scene.m_20238_(this.f_114476_.f_114358_.m_90583_())) == 0;
         // Passing age 0 also tells renderFluidOrb to use 4 latitudes instead of 8.
         double fluidAge = near ? age : 0.0;
         double intake = held && near ? ModuleYujiPiercingOrbMath.intakePulse(age) : 0.0;
         // Eject runs 0 to 1 over the two units after release and both stretches the orb and
         // scales its alpha by 1 − eject.
         double eject = shotAge < 0.0 ? 0.0 : shotAge / 2.0;
         renderFluidOrb(blood, poses, this.center[0], this.center[1], this.center[2], radius * (1.0 + 0.09 * pulse + 0.075 * intake), fluidAge, (double)scene.m_19879_() * 0.37, q, closing, eject, pitch, alpha * (float)(1.0 - eject));
         if (held) {
            Vec3 camera = this.f_114476_.f_114358_.m_90583_();
            // Segment count halves per lod step: 12 at lod 0, 6 at lod 1, 3 at lod 2.
            int segments = 12 >> ModuleYujiRenderBudget.lod(scene.m_20238_(camera));

            for (int strand = 0; strand < 3; strand++) {
               // Each strand grows in over 16 age units, strands starting 0.8 units apart; head is
               // the drawn fraction of the strand.
               double head = Math.min(1.0, Math.max(0.0, (age - (double)strand * 0.8) / 16.0));

               for (int segment = 0; segment < segments; segment++) {
                  // u0 and u1 are the segment's ends along the drawn part of the strand, so
                  // segments stay evenly spread as the strand grows.
                  double u0 = head * (double)segment / (double)segments;
                  double u1 = head * (double)(segment + 1) / (double)segments;
                  ModuleYujiPiercingOrbMath.fillPiercingBackflow(
                     this.center[0], this.center[1], this.center[2], strand, u0, age, this.armFrom
                  );
                  ModuleYujiPiercingOrbMath.fillPiercingBackflow(
                     this.center[0], this.center[1], this.center[2], strand, u1, age, this.armTo
                  );
                  double phase = ModuleYujiPiercingOrbMath.intakePhase(age, strand);
                  double gap = u0 - phase;
                  // A Gaussian bump widens the strand where it passes the intake phase: 1.37 at
                  // the phase, near 0.72 away from it; far scenes use a flat 0.9.
                  double wave = near ? 0.72 + 0.65 * Math.exp(-gap * gap * 90.0) : 0.9;
                  // Width grows with the orb charge q and the visual roll: q 1, roll 1, wave 1
                  // gives 0.03.
                  float width = (float)((0.009 + 0.021 * q) * scene.getVisualRoll() * wave);
                  ModuleYujiBloodRibbonRenderer.bloodSegmentRaw(
                     blood,
                     poses,
                     this.armFrom[0],
                     this.armFrom[1],
                     this.armFrom[2],
                     this.armTo[0],
                     this.armTo[1],
                     this.armTo[2],
                     width,
                     width * 0.95F,
                     alpha * 0.92F,
                     alpha * 0.92F
                  );
               }

               // The bead sits at the intake phase scaled by head, so it never runs past the drawn
               // tip.
               double bead = ModuleYujiPiercingOrbMath.intakePhase(age, strand) * head;
               ModuleYujiPiercingOrbMath.fillPiercingBackflow(
                  this.center[0], this.center[1], this.center[2], strand, bead, age, this.armTo
               );
               renderFluidOrb(
                  blood,
                  poses,
                  this.armTo[0],
                  this.armTo[1],
                  this.armTo[2],
                  0.015 + 0.016 * q,
                  fluidAge,
                  (double)strand,
                  q,
                  0.0,
                  0.0,
                  pitch,
                  alpha
               );
               // Once the strand is complete and the bead passes 0.78, a droplet rises on a sine
               // arc by up to 0.055 and shrinks to zero as t goes 0 to 1.
               if (near && head >= 1.0 && bead > 0.78) {
                  double t = (bead - 0.78) / 0.22;
                  renderFluidOrb(
                     blood,
                     poses,
                     this.armTo[0],
                     this.armTo[1] + Math.sin(t * Math.PI) * 0.055,
                     this.armTo[2],
                     0.022 * (1.0 - t),
                     fluidAge,
                     (double)strand,
                     q,
                     0.0,
                     0.0,
                     pitch,
                     alpha
                  );
               }
            }
         }
      }
   }

   /**
    * Emits a latitude/longitude sphere of quads whose radius is perturbed by sourceSurface,
    * squeezed by closing, stretched by eject, and tilted by pitch, coloured by vertex with a vein
    * pattern and a highlight.
    */
   private static void renderFluidOrb(
      VertexConsumer blood,
      PoseStack poses,
      double x,
      double y,
      double z,
      double radius,
      double age,
      double seed,
      double q,
      double closing,
      double eject,
      double pitch,
      float alpha
   ) {
      // A non-positive radius or alpha emits nothing.
      if (!(radius <= 0.0) && !(alpha <= 0.0F)) {
         double aim = Math.toRadians(pitch);
         double cp = Math.cos(aim);
         double sp = Math.sin(aim);
         // Tiny orbs use 3 latitudes, frozen ones 4, others 8, with twice as many longitudes: 8
         // latitudes give 128 quads.
         int latitudes = radius < 0.05 ? 3 : (age == 0.0 ? 4 : 8);
         int longitudes = latitudes * 2;

         for (int lat = 0; lat < latitudes; lat++) {
            for (int lon = 0; lon < longitudes; lon++) {
               // Corners go (lat, lon), (lat, lon+1), (lat+1, lon+1), (lat+1, lon), one consistent
               // winding per quad.
               for (int corner = 0; corner < 4; corner++) {
                  double v = (double)(lat + (corner >= 2 ? 1 : 0)) / (double)latitudes;
                  double u = (double)(lon + (corner == 1 || corner == 2 ? 1 : 0)) / (double)longitudes;
                  double el = (v - 0.5) * Math.PI;
                  double az = u * Math.PI * 2.0;
                  double nx = Math.cos(el) * Math.cos(az);
                  double ny = Math.sin(el);
                  double nz = Math.cos(el) * Math.sin(az);
                  // The seed is scaled by 10000 and truncated to an int for sourceSurface, and 1 −
                  // q is passed, so a fully charged orb gets 0 there.
                  double r = radius * ModuleYujiSwarmMath.sourceSurface(u, v, age, (int)(seed * 10000.0), 1.0 - q);
                  // Closing narrows x by up to 18%; eject shrinks x and y by up to 70% and
                  // stretches z up to 4×, shifted forward by 0.22, so a released orb becomes a
                  // forward spike.
                  double lx = nx * r * (1.0 - 0.18 * closing) * (1.0 - 0.7 * eject);
                  double ly = ny * r * (1.0 - 0.7 * eject);
                  double lz = nz * r * (1.0 + 3.0 * eject) + eject * 0.22;
                  // The tenth power narrows the vein to thin bright bands; the 28th power of gloss
                  // leaves only a small highlight facing (0.3, 0.8, −0.5).
                  double vein = Math.pow(0.5 + 0.5 * Math.sin(az * 3.0 + v * 9.0 - age * 0.09 + seed), 10.0);
                  double gloss = Math.pow(Math.max(0.0, nx * 0.3 + ny * 0.8 - nz * 0.5), 28.0);
                  float red = (float)(0.3 + 0.21 * vein + 0.4 * gloss);
                  float green = (float)(0.018 + 0.015 * vein + 0.19 * gloss);
                  float blue = (float)(0.045 + 0.04 * vein + 0.19 * gloss);
                  // The local point is rotated about x by the pitch (y' = y·cos − z·sin, z' =
                  // y·sin + z·cos); every vertex uses the same UV, so shading comes from vertex
                  // colour.
                  vertex(
                     blood,
                     poses.m_85850_().m_252922_(),
                     poses.m_85850_().m_252943_(),
                     (float)(x + lx),
                     (float)(y + ly * cp - lz * sp),
                     (float)(z + ly * sp + lz * cp),
                     red,
                     green,
                     blue,
                     alpha,
                     0.98828125F,
                     0.9453125F,
                     (float)nx,
                     (float)ny,
                     (float)nz
                  );
               }
            }
         }
      }
   }

   /**
    * Draws the swarm source as a blood sphere that grows, pulses and fades, with three short
    * tendrils tipped by droplets; nothing is drawn unless visual roll is positive.
    */
   private void renderSwarmSource(ModuleYujiVisualEntity source, PoseStack poses, MultiBufferSource buffers, float partial) {
      if (!(source.getVisualRoll() <= 0.0F)) {
         double age = source.getVisualAge(partial);
         double remaining;
         double growth;
         double waveAge;
         double fade;
         double volumeRadius;
         double radius;
         int maximum;
         int produced;
         {
            // Animation age is frozen at 0 when lod is not 0, which also stops the tendrils
            // rotating.
            waveAge = ModuleYujiRenderBudget.lod(source.m_20238_(this.f_114476_.f_114358_.m_90583_())) == 0 ? age : 0.0;
            // Growth is eased over getGridLines() age units, with at least 1 unit.
            growth = ModuleYujiSwarmMath.smooth(age / Math.max(1.0, (double)source.getGridLines()));
            remaining = (double)source.getLifetime() - age;
            // When getVisualLength() is positive the source fades over that many final units of
            // its lifetime; otherwise fade stays 1.
            fade = source.getVisualLength() > 0.0F ? ModuleYujiSwarmMath.clamp(remaining / (double)source.getVisualLength()) : 1.0;
            float alpha = (float)Math.max(0.0, Math.min(1.0, fade));
            if (!(alpha <= 0.0F)) {
               VertexConsumer blood = buffers.m_6299_(RenderType.m_110473_(PIERCING_BLOOD));
               // getVisualPitch and getVisualYaw are rounded into the maximum and produced counts
               // used to size the volume.
               maximum = Math.round(source.getVisualPitch());
               produced = Math.round(source.getVisualYaw());
               // The remaining count is maximum − produced, but at least 1 while fading, so the
               // sphere keeps some size until fade ends.
               volumeRadius = ModuleYujiSwarmMath.remainingRadius(
                  source.getVisualScale(), Math.max(source.getVisualLength() > 0.0F ? 1 : 0, maximum - produced), maximum
               );
               // Starts at 6% of the volume radius and grows to full; sqrt(fade) shrinks it
               // gently, e.g. fade 0.25 halves it.
               radius = volumeRadius * (0.06 + 0.94 * growth) * Math.sqrt(fade);
               // The surface ripples from production only while not fading and with production
               // partly done.
               double production = !(source.getVisualLength() > 0.0F) && produced > 0 && produced < maximum ? growth : 0.0;
               int layer = 0;

               layers:
               while (true) {
                  if (layer >= 1) {
                     for (int i = 0; i < 3; i++) {
                        // Tendrils start 45 degrees apart and turn together by 0.022 rad per age
                        // unit; each runs from 85% of the radius out to a reach that pulses up to
                        // 30% beyond it.
                        double angle = (double)i * Math.PI / 4.0 + waveAge * 0.022;
                        double pulse = 0.5 + 0.5 * Math.sin(waveAge * 0.12 + (double)i * 1.7);
                        double reach = radius * (1.0 + 0.3 * pulse);
                        ModuleYujiBloodRibbonRenderer.writer("Visual.swarmSource");
                        ModuleYujiBloodRibbonRenderer.bloodSegmentRaw(
                           blood,
                           poses,
                           Math.cos(angle) * radius * 0.85,
                           0.25 * radius,
                           Math.sin(angle) * radius * 0.85,
                           Math.cos(angle) * reach,
                           (0.25 + 0.15 * pulse) * radius,
                           Math.sin(angle) * reach,
                           (float)(radius * 0.075),
                           (float)(radius * 0.014),
                           alpha,
                           alpha * 0.65F
                        );
                        renderFluidOrb(
                           blood,
                           poses,
                           Math.cos(angle) * reach,
                           (0.23 - 0.15 * pulse) * radius,
                           Math.sin(angle) * reach,
                           radius * 0.045 * pulse,
                           waveAge,
                           (double)i,
                           0.0,
                           0.0,
                           0.0,
                           0.0,
                           alpha
                        );
                     }
                     break layers;
                  }

                  // An 8 × 16 latitude/longitude sphere centred at the entity, corners in the same
                  // order as renderFluidOrb.
                  for (int lat = 0; lat < 8; lat++) {
                     for (int lon = 0; lon < 16; lon++) {
                        for (int corner = 0; corner < 4; corner++) {
                           double u = (double)(lon + (corner == 1 || corner == 2 ? 1 : 0)) / 16.0;
                           double v = (double)(lat + (corner >= 2 ? 1 : 0)) / 8.0;
                           double az = u * Math.PI * 2.0;
                           double el = (v - 0.5) * Math.PI;
                           double nx = Math.cos(el) * Math.cos(az);
                           double ny = Math.sin(el);
                           double nz = Math.cos(el) * Math.sin(az);
                           // getArcCount() seeds the surface waves, so each source keeps its own
                           // ripple pattern.
                           double wave = ModuleYujiSwarmMath.sourceSurface(u, v, waveAge, source.getArcCount(), production);
                           double r = radius * wave * (layer == 0 ? 1.0 : 1.007);
                           double vein = Math.pow(
                              0.5 + 0.5 * Math.sin(az * 3.0 + v * 9.0 - age * 0.09 + (double)source.getArcCount() * 1.0E-4), 10.0
                           );
                           double gloss = Math.pow(Math.max(0.0, nx * 0.3 + ny * 0.8 - nz * 0.5), 28.0);
                           float red = (float)(0.3 + 0.21 * vein + 0.4 * gloss);
                           float green = (float)(0.018 + 0.015 * vein + 0.19 * gloss);
                           float blue = (float)(0.045 + 0.04 * vein + 0.19 * gloss);
                           float uvU = layer == 0 ? 0.98828125F : (float)(0.02 + 0.12 * ((u + age * 0.003) % 1.0));
                           float uvV = layer == 0 ? 0.9453125F : (float)(0.02 + 0.12 * ((v + age * 0.002) % 1.0));
                           vertex(
                              blood,
                              poses.m_85850_().m_252922_(),
                              poses.m_85850_().m_252943_(),
                              (float)(nx * r),
                              (float)(ny * r),
                              (float)(nz * r),
                              red,
                              green,
                              blue,
                              alpha * (layer == 0 ? 1.0F : 0.12F),
                              uvU,
                              uvV,
                              (float)nx,
                              (float)ny,
                              (float)nz
                           );
                        }
                     }
                  }

                  layer++;
               }
            }
         }
      }
   }

   private static void renderPiercingBrightBall(VertexConsumer blood, PoseStack poses, double x, double y, double z, double radius, float alpha) {
      int lat = 0;

      while (true) {
         if (lat < 6) {
            for (int lon = 0; lon < 12; lon++) {
               for (int corner = 0; corner < 4; corner++) {
                  double v = (double)(lat + (corner >= 2 ? 1 : 0)) / 6.0;
                  double u = (double)(lon + (corner == 1 || corner == 2 ? 1 : 0)) / 12.0;
                  double elevation = (v - 0.5) * Math.PI;
                  double azimuth = u * Math.PI * 2.0;
                  float nx = (float)(Math.cos(elevation) * Math.cos(azimuth));
                  float ny = (float)Math.sin(elevation);
                  float nz = (float)(Math.cos(elevation) * Math.sin(azimuth));
                  vertex(
                     blood,
                     poses.m_85850_().m_252922_(),
                     poses.m_85850_().m_252943_(),
                     (float)(x + nx * radius),
                     (float)(y + ny * radius),
                     (float)(z + nz * radius),
                     1.0F,
                     0.3F,
                     0.35F,
                     alpha,
                     (float)u,
                     (float)v,
                     nx,
                     ny,
                     nz
                  );
               }
            }

            lat++;
            continue;
         }

         return;
      }
   }

   private static void renderPiercingBall(VertexConsumer blood, PoseStack poses, double x, double y, double z, double radius, float alpha) {
      int lat = 0;

      while (true) {
         if (lat < 6) {
            for (int lon = 0; lon < 12; lon++) {
               for (int corner = 0; corner < 4; corner++) {
                  double v = (double)(lat + (corner >= 2 ? 1 : 0)) / 6.0;
                  double u = (double)(lon + (corner == 1 || corner == 2 ? 1 : 0)) / 12.0;
                  double elevation = (v - 0.5) * Math.PI;
                  double azimuth = u * Math.PI * 2.0;
                  float nx = (float)(Math.cos(elevation) * Math.cos(azimuth));
                  float ny = (float)Math.sin(elevation);
                  float nz = (float)(Math.cos(elevation) * Math.sin(azimuth));
                  vertex(
                     blood,
                     poses.m_85850_().m_252922_(),
                     poses.m_85850_().m_252943_(),
                     (float)(x + nx * radius),
                     (float)(y + ny * radius),
                     (float)(z + nz * radius),
                     0.62F,
                     0.035F,
                     0.07F,
                     alpha,
                     (float)u,
                     (float)v,
                     nx,
                     ny,
                     nz
                  );
               }
            }

            lat++;
            continue;
         }

         return;
      }
   }

   private static void bloodSegment(VertexConsumer consumer, PoseStack poses, Vec3 from, Vec3 to, float width, float alpha) {
      bloodSegment(consumer, poses, from, to, width, width, alpha, alpha);
   }

   private static void bloodSegment(VertexConsumer consumer, PoseStack poses, Vec3 from, Vec3 to, float startWidth, float endWidth, float startAlpha, float endAlpha) {
      bloodSegment(consumer, poses, from, to, startWidth, endWidth, startAlpha, endAlpha, 0.0, 0.0);
   }

   private static void bloodSegment(
      VertexConsumer consumer,
      PoseStack poses,
      Vec3 from,
      Vec3 to,
      float startWidth,
      float endWidth,
      float startAlpha,
      float endAlpha,
      double startTwist,
      double endTwist
   ) {
      ModuleYujiBloodRibbonRenderer.writer("Visual.bloodSegment");
      ModuleYujiBloodRibbonRenderer.bloodSegment(consumer, poses, from, to, startWidth, endWidth, startAlpha, endAlpha, startTwist, endTwist);
   }

   /**
    * Draws a flat slash as two double-sided quads: a dark, slightly larger contour behind and a
    * bright copy in front.
    */
   private static void renderSlash(ModuleYujiVisualEntity entity, PoseStack poseStack, MultiBufferSource buffers, float alpha) {
      float halfWidth = entity.getVisualScale() * 0.5F;
      boolean white = entity.getStyle() == 1;
      // Height has a floor of 0.025; the white style is thinner (2.2% of scale against 1/28 ≈
      // 3.6%).
      float halfHeight = white ? Math.max(0.025F, entity.getVisualScale() * 0.022F) : Math.max(0.025F, entity.getVisualScale() / 28.0F);
      poseStack.m_85836_();
      // Only the contour is scaled up (1.1 × 1.75, or 1.9 for white); the pop after it returns the
      // bright pass to the unscaled pose.
      poseStack.m_85841_(1.1F, white ? 1.9F : 1.75F, 1.0F);
      ResourceLocation contourTexture = white ? WHITE_SLASH : RED_SLASH;
      VertexConsumer contour = buffers.m_6299_(RenderType.m_110473_(contourTexture));
      // The contour sits at z −0.002 and the bright quad at +0.002 so the two never share a depth;
      // white uses the V band 0.484375–0.5 of its texture, red the whole texture.
      emitDoubleSidedQuad(
         contour,
         poseStack,
         halfWidth,
         halfHeight,
         -0.002F,
         0.025F,
         0.02F,
         0.03F,
         alpha * 0.98F,
         0.0F,
         white ? 0.484375F : 0.0F,
         1.0F,
         white ? 0.5F : 1.0F
      );
      poseStack.m_85849_();
      ResourceLocation brightTexture = white ? WHITE_SLASH : RED_SLASH;
      // The bright pass uses a second render type on the same texture as the contour.
      VertexConsumer bright = buffers.m_6299_(RenderType.m_110488_(brightTexture));
      emitDoubleSidedQuad(bright, poseStack, halfWidth, halfHeight, 0.002F, 1.0F, 1.0F, 1.0F, alpha, 0.0F, white ? 0.484375F : 0.0F, 1.0F, white ? 0.5F : 1.0F);
   }

   /**
    * Draws the dense cut globe; a radius under 0.03 draws nothing.
    */
   private void renderCutGlobe(ModuleYujiVisualEntity entity, PoseStack poses, MultiBufferSource buffers, float age, float alpha) {
      double radius = ModuleYujiVisualMath.shellRadius(age + 1.0, entity.getVisualLength(), entity.getVisualScale());
      if (!(radius < 0.03)) {
         // Strip half-width is the visual roll bounded to 0.02–0.12, capped at 0.77r/42: for r = 2
         // the cap is about 0.0367.
         float halfWidth = (float)Math.min(Mth.m_14036_(entity.getVisualRoll(), 0.02F, 0.12F), 0.77 * radius / 42.0);
         renderCutGlobePass(buffers.m_6299_(RenderType.m_110473_(SLASH_SUKUNA)), poses, radius, halfWidth, alpha);
      }
   }

   /**
    * Emits 64 meridians of 48 steps and 41 latitude rings of 96 steps, each step as two crossed
    * ribbons.
    */
   private static void renderCutGlobePass(VertexConsumer core, PoseStack poses, double radius, float halfWidth, float alpha) {
      for (int meridian = 0; meridian < 64; meridian++) {
         for (int segment = 0; segment < 48; segment++) {
            double fromAngle = Math.PI * (double)segment / 48.0;
            double toAngle = Math.PI * (double)(segment + 1) / 48.0;
            // Steps lying wholly within 8 degrees of either pole are skipped, so meridians stop
            // short of the poles.
            if (!(toAngle <= Math.toRadians(8.0)) && !(fromAngle >= Math.toRadians(172.0))) {
               double mid = (Math.max(fromAngle, Math.toRadians(8.0)) + Math.min(toAngle, Math.toRadians(172.0))) * 0.5;
               // Meridian strips narrow toward the caps, where meridians crowd together: width is
               // capped at 2.2r·sin(mid)/64, e.g. about 0.034 for r = 1 at the equator.
               float meridianHalfWidth = (float)Math.min(halfWidth, 2.2 * radius * Math.sin(mid) / 64.0);
               emitCutGlobeSegment(
                  core,
                  poses,
                  cutGlobeMeridianPoint(meridian, segment, radius),
                  cutGlobeMeridianPoint(meridian, segment + 1, radius),
                  meridianHalfWidth,
                  alpha
               );
            }
         }
      }

      // Latitude points come from ModuleYujiVisualMath.cutGlobeLatitudePoint and keep the full
      // half-width.
      for (int latitude = 0; latitude < 41; latitude++) {
         for (int segment = 0; segment < 96; segment++) {
            emitCutGlobeSegment(
               core, poses, cutGlobeLatitudePoint(latitude, segment, radius), cutGlobeLatitudePoint(latitude, segment + 1, radius), halfWidth, alpha
            );
         }
      }
   }

   /**
    * Point on meridian number meridian of 64 at step node of 48, y being the polar axis.
    */
   private static Vec3 cutGlobeMeridianPoint(int meridian, int node, double radius) {
      double clampedFrom = Math.toRadians(8.0);
      double clampedTo = Math.toRadians(172.0);
      // theta is held between 8 and 172 degrees, so step 0 lands on the cap edge rather than the
      // pole.
      double theta = Mth.m_14008_(Math.PI * (double)node / 48.0, clampedFrom, clampedTo);
      double phi = Math.PI * 2.0 * (double)meridian / 64.0;
      return new Vec3(radius * Math.sin(theta) * Math.cos(phi), radius * Math.cos(theta), radius * Math.sin(theta) * Math.sin(phi));
   }

   private static Vec3 cutGlobeLatitudePoint(int latitude, int node, double radius) {
      ModuleYujiVisualMath.Point point = ModuleYujiVisualMath.cutGlobeLatitudePoint(latitude, node, radius);
      return new Vec3(point.x(), point.y(), point.z());
   }

   /**
    * Draws one step as two ribbons crossed at right angles so it stays visible from any side.
    */
   private static void emitCutGlobeSegment(VertexConsumer core, PoseStack poses, Vec3 from, Vec3 to, float halfWidth, float alpha) {
      Vec3 direction = to.m_82546_(from).m_82541_();
      // The sphere is centred at the origin, so the normalised from + to points outward at the
      // step's middle; secondSide is tangent to the sphere.
      Vec3 firstSide = from.m_82549_(to).m_82541_();
      Vec3 secondSide = direction.m_82537_(firstSide).m_82541_();
      emitCutGlobeRibbon(core, poses, from, to, firstSide, halfWidth, alpha);
      emitCutGlobeRibbon(core, poses, from, to, secondSide, halfWidth, alpha);
   }

   /**
    * Emits one strip as two quads, the second with reversed winding and flipped normal, so it
    * shows from both faces.
    */
   private static void emitCutGlobeRibbon(VertexConsumer consumer, PoseStack poses, Vec3 from, Vec3 to, Vec3 side, float halfWidth, float alpha) {
      Vec3 offset = side.m_82490_(halfWidth);
      Vec3[] corners = new Vec3[]{from.m_82546_(offset), to.m_82546_(offset), to.m_82549_(offset), from.m_82549_(offset)};

      // The UV window is a small fixed rectangle of the slash texture, and j picks the matching
      // corner.
      for (int face = 0; face < 2; face++) {
         for (int v = 0; v < 4; v++) {
            int j = face == 0 ? v : 3 - v;
            Vec3 point = corners[j];
            vertex(
               consumer,
               poses.m_85850_().m_252922_(),
               poses.m_85850_().m_252943_(),
               (float)point.f_82479_,
               (float)point.f_82480_,
               (float)point.f_82481_,
               1.0F,
               1.0F,
               1.0F,
               alpha,
               j < 2 ? 0.3671875F : 0.6276042F,
               j != 1 && j != 2 ? 0.49739584F : 0.5026042F,
               0.0F,
               0.0F,
               face == 0 ? 1.0F : -1.0F
            );
         }
      }
   }

   /**
    * Same radius and width rules as renderCutGlobe, but detail is set by the lod level.
    */
   private void renderSparseCutGlobe(ModuleYujiVisualEntity entity, PoseStack poses, MultiBufferSource buffers, float age, float alpha) {
      double radius = ModuleYujiVisualMath.shellRadius(age + 1.0, entity.getVisualLength(), entity.getVisualScale());
      if (!(radius < 0.03)) {
         float halfWidth = (float)Math.min(Mth.m_14036_(entity.getVisualRoll(), 0.02F, 0.12F), 0.77 * radius / 42.0);
         renderSparseCutGlobePass(
            buffers.m_6299_(RenderType.m_110473_(SLASH_SUKUNA)), poses, radius, halfWidth, alpha, ModuleYujiRenderBudget.lod(entity.m_20238_(this.f_114476_.f_114358_.m_90583_()))
         );
      }
   }

   /**
    * With lod 1 this is 4 meridians × 12 steps plus 3 rings × 24 steps, 120 segments.
    */
   private static void renderSparseCutGlobePass(VertexConsumer core, PoseStack poses, double radius, float halfWidth, float alpha, int lod) {
      int meridians = lod == 0 ? 8 : 4;
      int segments = lod == 2 ? 6 : 12;
      int latitudes = lod == 0 ? 7 : 3;

      for (int m = 0; m < meridians; m++) {
         for (int segment = 0; segment < segments; segment++) {
            // Steps are clipped to 8–172 degrees instead of skipped: with 12 steps the first runs
            // from 8 to 15 degrees.
            double a = Math.max(Math.toRadians(8.0), Math.PI * (double)segment / (double)segments);
            double b = Math.min(Math.toRadians(172.0), Math.PI * (double)(segment + 1) / (double)segments);
            double az = Math.PI * 2.0 * (double)m / (double)meridians;
            emitSparseCutGlobeSegment(
               core,
               poses,
               radius * Math.sin(a) * Math.cos(az),
               radius * Math.cos(a),
               radius * Math.sin(a) * Math.sin(az),
               radius * Math.sin(b) * Math.cos(az),
               radius * Math.cos(b),
               radius * Math.sin(b) * Math.sin(az),
               halfWidth,
               alpha
            );
         }
      }

      // Rings are evenly spaced away from the poles: with 3 they sit at 45, 90 and 135 degrees.
      for (int lat = 1; lat <= latitudes; lat++) {
         for (int segment = 0; segment < segments * 2; segment++) {
            double el = Math.PI * (double)lat / (double)(latitudes + 1);
            // segments × 2 steps of π/segments make one full turn.
            double a = (double)segment * Math.PI / (double)segments;
            double b = (double)(segment + 1) * Math.PI / (double)segments;
            double r = radius * Math.sin(el);
            double y = radius * Math.cos(el);
            emitSparseCutGlobeSegment(core, poses, r * Math.cos(a), y, r * Math.sin(a), r * Math.cos(b), y, r * Math.sin(b), halfWidth, alpha);
         }
      }
   }

   /**
    * Inline form of emitCutGlobeSegment on raw coordinates; width is used as the half-width.
    */
   private static void emitSparseCutGlobeSegment(
      VertexConsumer core, PoseStack poses, double ax, double ay, double az, double bx, double by, double bz, float width, float alpha
   ) {
      double dx = bx - ax;
      double dy = by - ay;
      double dz = bz - az;
      double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // A zero-length step, or one whose endpoint sum is zero, has no defined direction and is
      // skipped.
      if (!(n < 1.0E-8)) {
         dx /= n;
         dy /= n;
         dz /= n;
         double sx = ax + bx;
         double sy = ay + by;
         double sz = az + bz;
         n = Math.sqrt(sx * sx + sy * sy + sz * sz);
         if (!(n < 1.0E-8)) {
            sx /= n;
            sy /= n;
            sz /= n;

            for (int plane = 0; plane < 2; plane++) {
               // Plane 0 is offset along the outward direction, plane 1 along the cross product of
               // step direction and outward direction.
               double x = plane == 0 ? sx : dy * sz - dz * sy;
               double y = plane == 0 ? sy : dz * sx - dx * sz;
               double z = plane == 0 ? sz : dx * sy - dy * sx;

               for (int face = 0; face < 2; face++) {
                  for (int v = 0; v < 4; v++) {
                     int j = face == 0 ? v : 3 - v;
                     boolean end = j == 1 || j == 2;
                     // Corners 0 and 1 are at −width, 2 and 3 at +width; corners 1 and 2 lie at
                     // the far end.
                     double w = j < 2 ? -width : width;
                     vertex(
                        core,
                        poses.m_85850_().m_252922_(),
                        poses.m_85850_().m_252943_(),
                        (float)((end ? bx : ax) + x * w),
                        (float)((end ? by : ay) + y * w),
                        (float)((end ? bz : az) + z * w),
                        1.0F,
                        1.0F,
                        1.0F,
                        alpha,
                        j < 2 ? 0.3671875F : 0.6276042F,
                        end ? 0.5026042F : 0.49739584F,
                        0.0F,
                        0.0F,
                        face == 0 ? 1.0F : -1.0F
                     );
                  }
               }
            }
         }
      }
   }

   /**
    * Draws the cleave net as a square grid of dashed lines, each dash as crossed ink and core
    * ribbons.
    */
   private static void renderCleaveNet(ModuleYujiVisualEntity entity, PoseStack poses, MultiBufferSource buffers, float age, float alpha) {
      double width = ModuleYujiVisualMath.netWidth(age, entity.getLifetime(), entity.getVisualScale(), entity.getVisualLength());
      if (!(width < 0.03)) {
         double halfWidth = width * 0.5;
         // Lines are at least 0.03 wide, else 1.2% of the net width.
         float lineWidth = (float)Math.max(0.03, width * 0.012);
         int gridLines = entity.getGridLines();
         // Width 6 gives cells of 1 and dashes of 0.58, centred at −2.5, −1.5 and so on to 2.5.
         double dashCell = width / SHELL_DASH_COUNT;
         double halfDash = dashCell * SHELL_DASH_FILL * 0.5;
         VertexConsumer ink = buffers.m_6299_(RenderType.m_110473_(WHITE_SLASH));
         VertexConsumer core = buffers.m_6299_(RenderType.m_110488_(WHITE_SLASH));

         for (int line = 0; line < gridLines; line++) {
            // Lines are spread evenly from edge to edge: width 6 with 4 lines gives offsets −3,
            // −1, 1 and 3; a count of 0 draws nothing.
            double offset = -halfWidth + width * (double)line / ((double)gridLines - 1.0);

            for (int dash = 0; dash < SHELL_DASH_COUNT; dash++) {
               double dashCenter = -halfWidth + ((double)dash + 0.5) * dashCell;
               double from = dashCenter - halfDash;
               double to = dashCenter + halfDash;
               // Each dash is drawn once along x at y = offset and once along y at x = offset,
               // forming the grid.
               emitNetDash(ink, core, poses, from, offset, 0.0, to, offset, 0.0, 0.0, 1.0, 0.0, lineWidth, alpha);
               emitNetDash(ink, core, poses, offset, from, 0.0, offset, to, 0.0, 1.0, 0.0, 0.0, lineWidth, alpha);
            }
         }
      }
   }

   /**
    * Each dash gets a dark ink ribbon 2.2× wide behind a white core ribbon, first in the given
    * side direction, then again along z.
    */
   private static void emitNetDash(
      VertexConsumer ink, VertexConsumer core, PoseStack poses, double ax, double ay, double az, double bx, double by, double bz, double sx, double sy, double sz, float width, float alpha
   ) {
      emitRibbon(ink, poses, ax, ay, az, bx, by, bz, sx, sy, sz, width * 2.2F, width * 2.2F, 0.02F, 0.02F, 0.025F, alpha);
      emitRibbon(core, poses, ax, ay, az, bx, by, bz, sx, sy, sz, width, width, 1.0F, 1.0F, 1.0F, alpha);
      emitRibbon(ink, poses, ax, ay, az, bx, by, bz, 0.0, 0.0, 1.0, width * 2.2F, width * 2.2F, 0.02F, 0.02F, 0.025F, alpha);
      emitRibbon(core, poses, ax, ay, az, bx, by, bz, 0.0, 0.0, 1.0, width, width, 1.0F, 1.0F, 1.0F, alpha);
   }

   /**
    * Draws the dismantle cut as two crossed double-sided quads, each a dark contour 1.8× thick
    * behind a bright core.
    */
   private static void renderDismantleCut(ModuleYujiVisualEntity entity, PoseStack poses, MultiBufferSource buffers, float age, float alpha) {
      double length = ModuleYujiVisualMath.netWidth(age, entity.getLifetime(), entity.getVisualScale(), entity.getVisualLength());
      if (!(length < 0.03)) {
         float halfLength = (float)(length * 0.5);
         float thickness = (float)Math.max(0.05, length * 0.02);
         VertexConsumer contour = buffers.m_6299_(RenderType.m_110473_(RED_SLASH));
         VertexConsumer core = buffers.m_6299_(RenderType.m_110488_(RED_SLASH));

         // The second plane is turned 90 degrees about x so the two form a cross seen end-on.
         for (int plane = 0; plane < 2; plane++) {
            poses.m_85836_();
            poses.m_252781_(ROTATION.rotationX((float)Math.toRadians(plane * 90.0F)));
            emitDoubleSidedQuad(contour, poses, halfLength, thickness * 1.8F, -0.002F, 0.025F, 0.02F, 0.03F, alpha * 0.98F, 0.0F, 0.0F, 1.0F, 1.0F);
            emitDoubleSidedQuad(core, poses, halfLength, thickness, 0.002F, 1.0F, 1.0F, 1.0F, alpha, 0.0F, 0.0F, 1.0F, 1.0F);
            poses.m_85849_();
         }
      }
   }

   /**
    * Draws a trail along −z with a dark pass the full visual scale wide under a bright pass half
    * that wide.
    */
   private static void renderCutPath(ModuleYujiVisualEntity entity, PoseStack poses, MultiBufferSource buffers, float alpha) {
      float width = entity.getVisualScale() * 0.5F;
      float length = entity.getVisualLength();
      emitCrossedTrail(buffers.m_6299_(RenderType.m_110473_(WHITE_SLASH)), poses, length, width * 2.0F, 0.02F, 0.02F, 0.025F, alpha, 0.0F, 0.484375F, 1.0F, 0.5F);
      emitCrossedTrail(buffers.m_6299_(RenderType.m_110488_(WHITE_SLASH)), poses, length, width, 1.0F, 1.0F, 1.0F, alpha, 0.0F, 0.484375F, 1.0F, 0.5F);
   }

   /**
    * Draws a blood spindle along z with five streaks spiralling in toward it.
    */
   private static void renderConvergence(ModuleYujiVisualEntity entity, PoseStack poses, MultiBufferSource buffers, float age, float alpha) {
      double ring = entity.getVisualLength();
      float size = Mth.m_14036_(entity.getVisualScale(), 0.07F, 0.32F);
      VertexConsumer blood = buffers.m_6299_(RenderType.m_110473_(BLOOD_BODY));
      ModuleYujiBloodRibbonRenderer.writer("Visual.convergence");
      // Two segments tapering from 0 width at each tip to 0.45 × size in the middle form the
      // spindle.
      ModuleYujiBloodRibbonRenderer.bloodSegmentRaw(blood, poses, 0.0, 0.0, -size, 0.0, 0.0, 0.0, 0.0F, size * 0.45F, alpha, alpha);
      ModuleYujiBloodRibbonRenderer.bloodSegmentRaw(blood, poses, 0.0, 0.0, 0.0, 0.0, 0.0, size, size * 0.45F, 0.0F, alpha, alpha);

      for (int i = 0; i < 5; i++) {
         // Streaks turn 0.11 rad per age unit; inward falls from 1 to 0 every 5 units, streaks
         // staggered by one unit, e.g. at age 0 streak 1 is at 0.8.
         double angle = (double)i * Math.PI * 2.0 / 5.0 + age * 0.11;
         double inward = 1.0 - (age * 0.2 + (double)i * 0.2) % 1.0;
         double x = Math.cos(angle) * (size + ring * inward);
         double y = Math.sin(angle) * (size + ring * inward);
         ModuleYujiBloodRibbonRenderer.bloodSegmentRaw(
            blood, poses, x, y, 0.0, x * 0.65, y * 0.65, 0.0, size * 0.18F, size * 0.18F, alpha * (float)inward, alpha * (float)inward
         );
      }
   }

   /**
    * Emits one quad between a and b, offset along side vector s by startWidth and endWidth, then
    * the same quad with reversed winding.
    */
   private static void emitRibbon(
      VertexConsumer consumer,
      PoseStack poses,
      double ax,
      double ay,
      double az,
      double bx,
      double by,
      double bz,
      double sx,
      double sy,
      double sz,
      float startWidth,
      float endWidth,
      float red,
      float green,
      float blue,
      float alpha
   ) {
      for (int face = 0; face < 2; face++) {
         for (int v = 0; v < 4; v++) {
            int j = face == 0 ? v : 3 - v;
            boolean end = j == 1 || j == 2;
            double offset = (double)(j < 2 ? -1 : 1) * (end ? (double)endWidth : (double)startWidth);
            // U runs 0 to 1 from start to end, and V uses rows 62 and 64 of 128, a thin band of
            // the texture.
            vertex(
               consumer,
               poses.m_85850_().m_252922_(),
               poses.m_85850_().m_252943_(),
               (float)((end ? bx : ax) + sx * offset),
               (float)((end ? by : ay) + sy * offset),
               (float)((end ? bz : az) + sz * offset),
               red,
               green,
               blue,
               alpha,
               j != 1 && j != 2 ? 0.0F : 1.0F,
               (float)(j < 2 ? 64 : 62) / 128.0F,
               0.0F,
               0.0F,
               face == 0 ? 1.0F : -1.0F
            );
         }
      }
   }

   /**
    * Emits a quad of half-extents halfWidth × halfHeight in the plane at z, front then back with
    * reversed winding and flipped normal.
    */
   private static void emitDoubleSidedQuad(
      VertexConsumer consumer,
      PoseStack poseStack,
      float halfWidth,
      float halfHeight,
      float z,
      float red,
      float green,
      float blue,
      float alpha,
      float minU,
      float minV,
      float maxU,
      float maxV
   ) {
      Matrix4f pose = poseStack.m_85850_().m_252922_();
      Matrix3f normal = poseStack.m_85850_().m_252943_();
      // Front face in counter-clockwise order with normal +z; bottom corners take maxV, top
      // corners minV.
      vertex(consumer, pose, normal, -halfWidth, -halfHeight, z, red, green, blue, alpha, minU, maxV, 0.0F, 0.0F, 1.0F);
      vertex(consumer, pose, normal, halfWidth, -halfHeight, z, red, green, blue, alpha, maxU, maxV, 0.0F, 0.0F, 1.0F);
      vertex(consumer, pose, normal, halfWidth, halfHeight, z, red, green, blue, alpha, maxU, minV, 0.0F, 0.0F, 1.0F);
      vertex(consumer, pose, normal, -halfWidth, halfHeight, z, red, green, blue, alpha, minU, minV, 0.0F, 0.0F, 1.0F);
      // The same corners in reverse order with normal −z, so the quad shows whether or not back
      // faces are culled.
      vertex(consumer, pose, normal, -halfWidth, halfHeight, z, red, green, blue, alpha, minU, minV, 0.0F, 0.0F, -1.0F);
      vertex(consumer, pose, normal, halfWidth, halfHeight, z, red, green, blue, alpha, maxU, minV, 0.0F, 0.0F, -1.0F);
      vertex(consumer, pose, normal, halfWidth, -halfHeight, z, red, green, blue, alpha, maxU, maxV, 0.0F, 0.0F, -1.0F);
      vertex(consumer, pose, normal, -halfWidth, -halfHeight, z, red, green, blue, alpha, minU, maxV, 0.0F, 0.0F, -1.0F);
   }

   /**
    * Emits two crossed strips from z = −length to z = 0, one horizontal and one vertical, each
    * double-sided, fading from headAlpha at z = 0 to 0 at the tail.
    */
   private static void emitCrossedTrail(
      VertexConsumer consumer,
      PoseStack poseStack,
      float length,
      float halfWidth,
      float red,
      float green,
      float blue,
      float headAlpha,
      float minU,
      float minV,
      float maxU,
      float maxV
   ) {
      Matrix4f pose = poseStack.m_85850_().m_252922_();
      Matrix3f normal = poseStack.m_85850_().m_252943_();
      // The tail end is fully transparent, so the trail fades along its length.
      float tailAlpha = 0.0F;
      vertex(consumer, pose, normal, -halfWidth, 0.0F, -length, red, green, blue, tailAlpha, minU, maxV, 0.0F, 1.0F, 0.0F);
      vertex(consumer, pose, normal, halfWidth, 0.0F, -length, red, green, blue, tailAlpha, minU, minV, 0.0F, 1.0F, 0.0F);
      vertex(consumer, pose, normal, halfWidth, 0.0F, 0.0F, red, green, blue, headAlpha, maxU, minV, 0.0F, 1.0F, 0.0F);
      vertex(consumer, pose, normal, -halfWidth, 0.0F, 0.0F, red, green, blue, headAlpha, maxU, maxV, 0.0F, 1.0F, 0.0F);
      vertex(consumer, pose, normal, -halfWidth, 0.0F, 0.0F, red, green, blue, headAlpha, maxU, maxV, 0.0F, -1.0F, 0.0F);
      vertex(consumer, pose, normal, halfWidth, 0.0F, 0.0F, red, green, blue, headAlpha, maxU, minV, 0.0F, -1.0F, 0.0F);
      vertex(consumer, pose, normal, halfWidth, 0.0F, -length, red, green, blue, tailAlpha, minU, minV, 0.0F, -1.0F, 0.0F);
      vertex(consumer, pose, normal, -halfWidth, 0.0F, -length, red, green, blue, tailAlpha, minU, maxV, 0.0F, -1.0F, 0.0F);
      // The vertical strip repeats the horizontal one in the y/z plane with an x normal.
      vertex(consumer, pose, normal, 0.0F, -halfWidth, -length, red, green, blue, tailAlpha, minU, maxV, 1.0F, 0.0F, 0.0F);
      vertex(consumer, pose, normal, 0.0F, halfWidth, -length, red, green, blue, tailAlpha, minU, minV, 1.0F, 0.0F, 0.0F);
      vertex(consumer, pose, normal, 0.0F, halfWidth, 0.0F, red, green, blue, headAlpha, maxU, minV, 1.0F, 0.0F, 0.0F);
      vertex(consumer, pose, normal, 0.0F, -halfWidth, 0.0F, red, green, blue, headAlpha, maxU, maxV, 1.0F, 0.0F, 0.0F);
      vertex(consumer, pose, normal, 0.0F, -halfWidth, 0.0F, red, green, blue, headAlpha, maxU, maxV, -1.0F, 0.0F, 0.0F);
      vertex(consumer, pose, normal, 0.0F, halfWidth, 0.0F, red, green, blue, headAlpha, maxU, minV, -1.0F, 0.0F, 0.0F);
      vertex(consumer, pose, normal, 0.0F, halfWidth, -length, red, green, blue, tailAlpha, minU, minV, -1.0F, 0.0F, 0.0F);
      vertex(consumer, pose, normal, 0.0F, -halfWidth, -length, red, green, blue, tailAlpha, minU, maxV, -1.0F, 0.0F, 0.0F);
   }

   /**
    * Writes one vertex: position through the pose matrix, colour channels from 0–1 floats, UV,
    * fixed overlay and light, and a normal through the normal matrix.
    */
   private static void vertex(
      VertexConsumer consumer,
      Matrix4f pose,
      Matrix3f normal,
      float x,
      float y,
      float z,
      float red,
      float green,
      float blue,
      float alpha,
      float u,
      float v,
      float normalX,
      float normalY,
      float normalZ
   ) {
      consumer.m_252986_(pose, x, y, z)
         .m_6122_(toColorChannel(red), toColorChannel(green), toColorChannel(blue), toColorChannel(alpha))
         .m_7421_(u, v)
         .m_86008_(OverlayTexture.f_118083_)
         .m_85969_(15728880)
         .m_252939_(normal, normalX, normalY, normalZ)
         .m_5752_();
   }

   /**
    * Scales to 0–255 and rounds: 0.5 gives Math.round(127.5) = 128, with 0 and 255 passed as
    * bounds.
    */
   private static int toColorChannel(float value) {
      return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
   }

   @Override
   public ResourceLocation m_5478_(ModuleYujiVisualEntity entity) {
      ResourceLocation location;
      // Styles 1, 7 and 9 map to the white slash, 2 to blood, 3 to the sukuna slash, and all
      // others to the red slash.
      switch (entity.getStyle()) {
         case 1:
         case 7:
         case 9:
            location = WHITE_SLASH;
            break;
         case 2:
            location = BLOOD_BODY;
            break;
         case 3:
            location = SLASH_SUKUNA;
            break;
         case 8:
            location = RED_SLASH;
            break;
         default:
            location = RED_SLASH;
      }

      return location;
   }
}
