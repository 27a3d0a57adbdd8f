package com.fensafen.jujutsucraftaddon.vfx;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FugaFx {
    static ShaderInstance shader;

    enum VfxBlend { ALPHA, ADDITIVE, SOFT_ADD, DISTORTION }

    
    static final class VfxManager {
        static final ResourceLocation NOISE =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/noise_erosion.png");
        static final List<VfxInstance> INSTANCES = new ArrayList<>();
        static ClientLevel lastLevel;
        /** Draw statistics for debugging. */
        public static int debugDraws;
        public static int debugSkipped;
        static void syncLevel() {
            // The level is null when none is loaded, and switching to null also clears every
            // effect.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level != lastLevel) {
                // Effects belong to the level they were spawned in; drop them when the level changes.
                clear();
                lastLevel = level;
            }
        }

        public static VfxInstance spawn(VfxInstance instance) {
            syncLevel(); INSTANCES.add(instance); return instance;
        }
        public static void clear()           {  INSTANCES.clear(); }
        public static boolean active(float partialTick) {
            syncLevel(); return INSTANCES.stream().anyMatch(i -> !i.finished(partialTick));
        }
        /** Number of registered instances. */
        public static int instanceCount()    { return INSTANCES.size(); }

        /** Drops finished effects and advances every particle emitter in every live effect. */
        public static void tick() {
            syncLevel();
            // Cleanup tests with a partial tick of 0, so an instance is only dropped once it is
            // finished at the start of the tick.
            INSTANCES.removeIf(i -> i.finished(0));
            // Instances earlier in the list take their particles first. Later ones get what is
            // left, and never a negative limit, even after an earlier system overshoots the
            // remainder.
            int budget = 4000;
            for (VfxInstance instance : INSTANCES) {
                if (instance.effect.emitters().isEmpty()) continue;
                ParticleSystem system = instance.particles();
                // All instances share a budget of 4000 particles.
                system.seek(instance.time(0), Math.max(0, budget));
                budget -= system.count();
            }
        }

        public static void render(float partialTick, Vec3 camera, Matrix4f view) {
            renderPass(partialTick, camera, view, null);
        }

        record Job(VfxInstance instance, VfxLayer layer, int index, int copy, float time,
            Vec3 anchor, Vec3 forward, Vec3 span, Quaternionf facing,
            double distance) {
        }

        record ParticleJob(VfxInstance instance, ParticleSystem system, int index, float partial, VfxBlend blend) {
        }

        /**
         * Exactly one of layer or particle is set; drawPriority and the render loop branch on
         * which one is null.
         */
        record DrawOrder(double distance, Job layer, ParticleJob particle) { }

        /** Impact flash stars and needles get priority 1 so they are drawn after everything else. */
        static int drawPriority(DrawOrder item) {
            if (item.layer == null) {
                return 0;
            }
            Job job = item.layer;
            VfxLayer layer = job.layer;
            // Only layers that start at tick 79 or 89 qualify, and only inside the impact effect.
            boolean flashTime = layer.startTick == 79 || layer.startTick == 89;
            String texture = layer.texture.m_135815_();
            return FugaEffects.IMPACT.layers().contains(layer) && flashTime
                    && layer.meshType == VfxLayer.MeshType.BILLBOARD
                    && (texture.endsWith("/star4.png") || texture.endsWith("/climax/needle.png")) ? 1 : 0;
        }

        /** Renders only the layers and emitters of one blend mode; a null pass renders all but distortion. */
        public static void render(float partialTick, Vec3 camera, Matrix4f view, VfxBlend pass) {
            renderPass(partialTick, camera, view, pass);
        }
        static boolean included(VfxBlend material, VfxBlend pass) {
            // For example, pass null draws ALPHA, ADDITIVE and SOFT_ADD, while pass DISTORTION
            // draws nothing else.
            return pass == null ? material != VfxBlend.DISTORTION : material == pass;
        }
        static void blend(VfxBlend blend) {
            switch (blend) {
                // The source factor is ONE, so colors must arrive premultiplied by alpha; the
                // Premultiply uniform in draw is set to 1 for this mode and SOFT_ADD.
                case ALPHA: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); break;
                // Color ends up as src + dst * (1 - src), which brightens without clipping; the
                // destination alpha is left unchanged.
                case SOFT_ADD: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE); break;
                case DISTORTION: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); break;
                // Color is added weighted by source alpha; the destination alpha is left
                // unchanged.
                case ADDITIVE: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE); break;
                default: break;
            }
        }
        static void renderPass(float partialTick, Vec3 camera,
                                       Matrix4f view, VfxBlend pass) {
            if (pass == VfxBlend.DISTORTION) {
            }
            // Vertices are built with the full view matrix, so reset the model-view stack to identity.
            PoseStack mv = RenderSystem.getModelViewStack();
            // The push here is popped in the finally block, so the stack stays balanced even if a
            // draw throws.
            mv.m_85836_();
            mv.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableBlend();
            // Effects are depth-tested against the world but write no depth, so overlapping
            // transparent layers never hide one another.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            // Draw both faces so shells stay visible from inside.
            RenderSystem.disableCull();
            try {
                // Rendering re-seeks particles with its own budget of 4000, independent of the
                // budget used in tick.
                List<DrawOrder> draws = new ArrayList<>(); int particles = 4000;
                for (VfxInstance instance : INSTANCES) {
                    if (instance.finished(partialTick)) continue;
                    VfxInstance.Frame frame = instance.frame(partialTick); Vec3 anchor=frame.anchor(), forward=frame.forward(), span=frame.span();
                    if (anchor == null) continue;
                    // A missing or near-zero forward falls back to +Z before normalizing, because
                    // a zero vector has no direction.
                    if (forward == null || forward.m_82556_() < 1.0E-6) forward = new Vec3(0, 0, 1);
                    forward = forward.m_82541_();
                    // Meshes are authored along +Z; facing turns +Z onto the instance's forward.
                    Quaternionf facing = new Quaternionf().rotationTo(new Vector3f(0, 0, 1),
                        new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_));
                    float time = instance.time(partialTick);
                    int index = 0;
                    for (VfxLayer layer : instance.effect.layers()) {
                        if (included(layer.blend, pass)) {
                            for (int copy = 0; copy < layer.repeat; copy++) {
                                double distance = camera.m_82557_(center(instance, layer,
                                    index, copy, anchor, forward, facing));
                                draws.add(new DrawOrder(distance, new Job(instance, layer, index, copy,
                                    time, anchor, forward, span, facing, distance), null));
                            }
                        }
                        // The index counts every layer, including excluded ones, so a layer keeps
                        // the same seed in every pass.
                        index++;
                    }
                    if (!instance.effect.emitters().isEmpty()) {
                        ParticleSystem system = instance.particles();
                        system.seek(time, particles); particles = Math.max(0, particles - system.count());
                        // Frozen instances sample particles at the fractional part of their own clock.
                        float emitterPartial = partialTick;
                        if (instance.frozen()) {
                            // For example, time 12.25 gives 0.25. A whole time such as 12.0 maps
                            // to 1, so it shows the end of the step rather than its start.
                            emitterPartial = time - (float) Math.floor(time);
                            if (emitterPartial == 0) emitterPartial = 1;
                        }
                        for (int e = 0; e < system.emitterCount(); e++) {
                            if (included(system.blend(e), pass)) {
                                double d2 = system.distance2(e, camera);
                                // A negative squared distance means the emitter is not drawn.
                                if (d2 >= 0) draws.add(new DrawOrder(d2, null, new ParticleJob(instance, system, e, emitterPartial, system.blend(e))));
                            }
                        }
                    }
                }
                // Priority 0 is drawn before priority 1, and within a priority the farthest item
                // comes first, for back-to-front blending.
                draws.sort(Comparator.comparingInt(VfxManager::drawPriority)
                    .thenComparingDouble(j -> -j.distance));
                for (DrawOrder order : draws) {
                    VfxBlend blend = order.layer != null ? order.layer.layer.blend : order.particle.blend;
                    VfxBlend uploaded = blend;
                    ShaderInstance shader = vfxShader(uploaded);
                    // With no shader for the blend mode, the item is skipped before any state is
                    // changed.
                    if (shader == null) continue;
                    blend(uploaded);
                    shader.m_173356_("ShapeMask").m_5985_(0f);
                    shader.m_173356_("DenseSurface").m_5985_(order.layer != null && order.layer.layer.denseSurface ? 1f : 0f);
                    shader.m_173356_("ArrowFire").m_5985_(order.layer == null ? 0f : order.layer.layer.meshType == VfxLayer.MeshType.FIRE_PROJECTILE ? 2f
                            : order.layer.layer.meshType == VfxLayer.MeshType.FIRE_ARROWHEAD || order.layer.layer.meshType == VfxLayer.MeshType.FIRE_PRESSURE ? 1f : 0f);
                    shader.m_173356_("MaskAlpha").m_5985_(order.layer != null && order.layer.layer.maskAlpha ? 1f : 0f);
                    if (order.layer != null) {
                        Job job = order.layer;
                        draw(shader, job.instance, job.layer, job.index, job.copy,
                            job.time, job.anchor, job.forward, job.span, job.facing, camera, view);
                    } else {
                        // Particles need the noise texture in unit 1; layers bind both units
                        // themselves in draw.
                        RenderSystem.setShaderTexture(1, NOISE);
                        ParticleJob job = order.particle;
                        job.system.renderEmitter(job.index, shader, camera, view, job.partial);
                    }
                }
            } finally {
                mv.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.enableCull(); RenderSystem.depthMask(true);
                RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend();
            }
        }

        static Vec3 center(VfxInstance instance, VfxLayer layer, int index,
                                   int copy, Vec3 anchor, Vec3 forward, Quaternionf facing) {
            // This seed must match the one in draw, so the sorting distance is taken at the same
            // point the layer is drawn.
            long seed = mix(instance.seed + index * 0x9E3779B97F4A7C15L
                + copy * 0xBF58476D1CE4E5B9L);
            // The square root spreads copies evenly over the disc's area. For example, unit 0.25
            // puts a copy at half the spreadRadius.
            float angle = unit(seed) * ((float) Math.PI * 2F);
            float distance = (float) Math.sqrt(unit(seed >>> 12)) * layer.spreadRadius;
            Quaternionf group = layer.faceForward ? facing : horizontalFacing(forward);
            // WORLD-anchored layers ignore the instance scale for both offset and spread.
            float paramScale = layer.anchor == VfxLayer.Anchor.WORLD ? 1F : instance.scale;
            distance *= paramScale;
            Vector3f rotated = new Vector3f((float) layer.offset.f_82479_, (float) layer.offset.f_82480_, (float) layer.offset.f_82481_)
                .rotate(group).mul(paramScale);
            Vec3 center = anchor.m_82520_(rotated.x, rotated.y, rotated.z)
                .m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            if (layer.meshType == VfxLayer.MeshType.GROUND_DECAL) {
                // Decals sit 0.02 above either the anchor height or the floor of the anchor's
                // block, so they do not coincide with the surface.
                center = new Vec3(center.f_82479_, layer.anchor == VfxLayer.Anchor.GROUND ? anchor.f_82480_ + 0.02
                    : Math.floor(anchor.f_82480_) + 0.02, center.f_82481_);
            }
            return center;
        }

        static Quaternionf horizontalFacing(Vec3 forward) {
            // atan2(x, z) gives the yaw that turns +Z toward forward's horizontal direction,
            // ignoring pitch.
            return new Quaternionf().rotationY((float) Math.atan2(forward.f_82479_, forward.f_82481_));
        }

        static void draw(ShaderInstance shader, VfxInstance instance, VfxLayer layer,
                                 int layerIndex, int copy, float time, Vec3 anchor, Vec3 forward,
                                 Vec3 span, Quaternionf facing,
                                 Vec3 camera, Matrix4f view) {
            long identity = mix(instance.seed + layerIndex * 0x9E3779B97F4A7C15L
                + copy * 0xBF58476D1CE4E5B9L);
            // Each copy's start is delayed by up to startJitter ticks, taken from a different
            // slice of the same hash.
            float spawn = time - layer.startTick - unit(identity >>> 24) * layer.startJitter;
            // A layer is skipped before its start, and after its life unless it loops or holds;
            // holding keeps progress clamped at 1.
            if (spawn < 0 || !layer.loopLife && !layer.hold && spawn >= layer.lifeTicks) {
                debugSkipped++;
                return;
            }
            // For example, lifeTicks 20 and spawn 45 wrap to 5, which gives progress 0.25.
            float wrapped = layer.loopLife ? spawn % layer.lifeTicks : spawn;
            float progress = Mth.m_14036_(wrapped / layer.lifeTicks, 0f, 1f);
            int alpha = Mth.m_14045_(Math.round(layer.alpha.at(progress) * 255f), 0, 255);
            float sx = layer.scaleX.at(progress), sy = layer.scaleY.at(progress), sz = layer.scaleZ.at(progress);
            // A zero alpha or a near-zero scale is skipped; this also keeps the local matrix
            // invertible at worldToLocal.
            if (alpha == 0 || Math.min(Math.min(Math.abs(sx), Math.abs(sy)), Math.abs(sz)) < 1.0E-5) return;
            Vec3 pos = center(instance, layer, layerIndex, copy, anchor, forward, facing);
            PoseStack local = new PoseStack();
            if (layer.meshType == VfxLayer.MeshType.BILLBOARD) {
                local.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
            } else if (layer.meshType == VfxLayer.MeshType.BILLBOARD_AXIS_Y) {
                Vec3 toCamera = camera.m_82546_(pos);
                local.m_252781_(new Quaternionf().rotationY((float) Math.atan2(toCamera.f_82479_, toCamera.f_82481_)));
            } else if (layer.faceForward || layer.meshType == VfxLayer.MeshType.BEAM) {
                local.m_252781_(facing);
            } else if (layer.yawForward) {
                local.m_252781_(horizontalFacing(forward));
            }
            float animationSpin = layer.spin * spawn + layer.rotation.at(progress)
                + (unit(identity >>> 32) * 2F - 1F) * layer.rotationJitter;
            // Billboards and forward-facing layers spin around their roll axis, all others around yaw.
            boolean billboard = layer.meshType == VfxLayer.MeshType.BILLBOARD
                || layer.meshType == VfxLayer.MeshType.BILLBOARD_AXIS_Y;
            boolean selfAlignedSpin = billboard || layer.faceForward;
            // Authored pitch, yaw and roll, applied in XYZ order.
            local.m_252781_(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(layer.pitch),
                (float) Math.toRadians(layer.yaw + (selfAlignedSpin ? 0 : animationSpin)),
                (float) Math.toRadians(layer.roll + (selfAlignedSpin ? animationSpin : 0))));
            float paramScale = layer.anchor == VfxLayer.Anchor.WORLD ? 1F : instance.scale;
            local.m_85841_(sx * paramScale, sy * paramScale, sz * paramScale);
            // Camera position expressed in the layer's local frame.
            Vec3 cameraDelta = camera.m_82546_(pos);
            Vector3f localCamera = new Vector3f((float) cameraDelta.f_82479_,
                (float) cameraDelta.f_82480_, (float) cameraDelta.f_82481_);
            // The inverse maps the camera offset and the span into mesh space, so meshes can
            // orient against the viewer.
            Matrix4f worldToLocal = new Matrix4f(local.m_85850_().m_252922_()).invert();
            worldToLocal.transformPosition(localCamera);
            Vector3f localSpan = new Vector3f((float) span.f_82479_, (float) span.f_82480_, (float) span.f_82481_);
            // The span is re-expressed in the same local frame as the vertices.
            worldToLocal.transformDirection(localSpan);
            PoseStack pose = new PoseStack();
            // The order is view, then camera-relative translation, then the layer's own rotation
            // and scale.
            pose.m_252931_(view);
            pose.m_85837_(pos.f_82479_ - camera.f_82479_, pos.f_82480_ - camera.f_82480_, pos.f_82481_ - camera.f_82481_);
            pose.m_252931_(local.m_85850_().m_252922_());
            // Per-layer uniforms are written on every draw.
            shader.m_173356_("Erosion").m_5985_(Mth.m_14036_(layer.erosion.at(progress), 0f, 1f));
            shader.m_173356_("EdgeWidth").m_5985_(0.02f);
            shader.m_173356_("SoftMask").m_5985_(layer.soft ? 1f : 0f);
            shader.m_173356_("SoftEdge").m_5985_(layer.softEdge);
            shader.m_173356_("Saturation").m_5985_(layer.saturation);
            shader.m_173356_("Premultiply").m_5985_(layer.blend == VfxBlend.ALPHA || layer.blend == VfxBlend.SOFT_ADD ? 1f : 0f);
            shader.m_173356_("ParticleData").m_5985_(0f);
            shader.m_173356_("Distortion").m_5985_(layer.blend == VfxBlend.DISTORTION ? 1f : 0f);
            // UV scrolling, flipbook frames and effect time follow the instance's paint clock.
            float paintTime = instance.paintTime(time);
            // Animation age follows the paint clock rather than time and never goes below zero.
            float animationAge = Math.max(0F, paintTime - layer.startTick
                - unit(identity >>> 24) * layer.startJitter);
            shader.m_173356_("UVScroll").m_7971_(layer.uvScrollU.at(progress) * animationAge,
                layer.uvScrollV.at(progress) * animationAge);
            int frames = layer.cols * layer.rows;
            float frameAge = layer.loopLife ? animationAge % layer.lifeTicks : animationAge;
            // The game runs 20 ticks per second, so age 10 at 24 fps gives frame 12. That frame
            // wraps when the flipbook loops and otherwise holds on the last one.
            int frame = (int) (frameAge * layer.fps / 20F);
            frame = layer.loopFlipbook ? frame % frames : Math.min(frame, frames - 1);
            shader.m_173356_("Flip").m_5805_(layer.cols, layer.rows, frame, 0f);
            color(shader, "ColorCore", layer.core);
            color(shader, "ColorMid", layer.mid); color(shader, "ColorEdge", layer.edge);
            color(shader, "ColorDark", layer.dark);
            shader.m_173356_("Intensity").m_5985_(layer.intensity);
            // EffectTime is in seconds.
            shader.m_173356_("Posterize").m_5985_(layer.posterize); shader.m_173356_("EffectTime").m_5985_(paintTime / 20f);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, layer.texture);
            RenderSystem.setShaderTexture(1, NOISE);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Fire meshes are emitted as triangles, every other mesh as quads.
            buffer.m_166779_(layer.meshType == VfxLayer.MeshType.FIRE_FORM
                || layer.meshType == VfxLayer.MeshType.FIRE_COLUMN
                || layer.meshType == VfxLayer.MeshType.FIRE_TORCH
                || layer.meshType == VfxLayer.MeshType.FIRE_ARROWHEAD
                || layer.meshType == VfxLayer.MeshType.FIRE_COIL
                || layer.meshType == VfxLayer.MeshType.FIRE_PRESSURE
                || layer.meshType == VfxLayer.MeshType.FIRE_PROJECTILE
                ? VertexFormat.Mode.TRIANGLES : VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85818_);
            VfxMeshes.emit(buffer, pose, layer, alpha, new Vec3(localCamera.x, localCamera.y, localCamera.z),
                instance.geometryTime(time), new Vec3(localSpan.x, localSpan.y, localSpan.z));
            BufferUploader.m_231202_(buffer.m_231175_());
            debugDraws++;
        }

        static void color(ShaderInstance shader, String name, int argb) {
            // The colour is packed as ARGB; the unsigned shift keeps alpha from sign-extending.
            // For example, 0x80FF0000 gives (1, 0, 0, 0.502).
            shader.m_173356_(name).m_5805_(((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f,
                (argb & 255) / 255f, (argb >>> 24) / 255f);
        }
        /** SplitMix64 finalizer used to derive stable per-copy random values. */
        static long mix(long z) {
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
        /**
         * This takes the low 24 bits as a fraction in [0, 1); 24 bits fit a float exactly.
         */
        static float unit(long z) { return (z & 0xFFFFFFL) / 16777216f; }

    }

    static final class VfxMeshes {
        static final double FORM_REAR_EXTENSION = 0.03, FORM_TIP_EXTENSION = 0.65, FORM_HEAD_START = -0.25;
        static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 p, float u, float v, int alpha) {
            buffer.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, alpha).m_7421_(u, v).m_5752_();
        }
        static void fireBow(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, int alpha,
                                    float time, Vec3 span) {
            // The span is centred on the origin, with front at +half and rear at -half.
            Vec3 front = span.m_82490_(0.5), rear = span.m_82490_(-0.5);
            if (layer.meshType == VfxLayer.MeshType.FIRE_STRING) {
                for (int side : new int[]{-1, 1}) {
                    // Each string runs from the front to a tip at plus or minus radius on Y,
                    // pulled 0.2 back on Z.
                    Vec3 tip = rear.m_82520_(0, side * layer.radius, -0.2);
                    for (int i = 0; i < 20; i++) {
                        double u = i / 20.0, v = (i + 1) / 20.0;
                        bowStrip(buffer, pose, front.m_165921_(tip, u), front.m_165921_(tip, v),
                            layer.width * 0.5, u, v, alpha);
                    }
                }
                return;
            }
            for (int i = 0; i < 80; i++) {
                double u = i / 80.0, v = (i + 1) / 80.0;
                Vec3 a = bowLimbPoint(front, layer.radius, u, time);
                Vec3 c = bowLimbPoint(front, layer.radius, v, time);
                // The width tapers from 0.18 at both limb ends to 1.0 at the middle, where (u + v)
                // / 2 = 0.5.
                double tip = 0.18 + 0.82 * Math.pow(Math.sin(Math.PI * (u + v) * 0.5), 0.45);
                bowStrip(buffer, pose, a, c, layer.width * 0.5 * tip, u, v, alpha);
            }
        }
        static Vec3 bowLimbPoint(Vec3 front, double radius, double u, float time) {
            // h runs from -1 to 1 along the limb; the limb bends back quadratically toward the
            // ends while the flame term ripples over time.
            double h = 2 * u - 1;
            double shape = 0.13 * Math.sin(Math.PI * u) - 0.36 * Math.pow(Math.abs(h), 1.55);
            double flame = 0.022 * Math.sin(u * 19 - time * 0.21) * Math.sin(Math.PI * u);
            return front.m_82520_(0, h * radius, shape + flame);
        }
        static void bowStrip(BufferBuilder buffer, Matrix4f pose, Vec3 a, Vec3 c,
                                     double half, double u, double v, int alpha) {
            // Each segment emits two crossed quads, one widened along X and a narrower one along
            // Z, so the ribbon stays visible edge-on.
            vertex(buffer, pose, a.m_82520_(-half, 0, 0), (float) u, 0.9F, alpha);
            vertex(buffer, pose, a.m_82520_(half, 0, 0), (float) u, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(half, 0, 0), (float) v, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(-half, 0, 0), (float) v, 0.9F, alpha);
            vertex(buffer, pose, a.m_82520_(0, 0, -half * 0.55), (float) u, 0.9F, alpha);
            vertex(buffer, pose, a.m_82520_(0, 0, half * 0.55), (float) u, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(0, 0, half * 0.55), (float) v, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(0, 0, -half * 0.55), (float) v, 0.9F, alpha);
        }
    }

}
