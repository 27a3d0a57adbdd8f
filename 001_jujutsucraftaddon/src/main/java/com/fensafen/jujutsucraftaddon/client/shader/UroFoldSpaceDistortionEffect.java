/*
 * Draws a screen-space fold distortion around the nearest active fold sheet, using a two-pass post
 * chain that reads from a copy of the finished scene. Each render tick starts with
 * beginWorldFrame, which clears the per-frame state. shouldDrawGround and render then both call
 * prepare, which runs its work once per frame: it picks the sheet and builds the chain when one is
 * needed. render then copies the main buffer into original, fills the warp uniforms, runs the
 * chain and passes both buffers to the grip effect. If the chain cannot be built or throws, the
 * failure is recorded and the sheet is drawn with the ground-skin fallback until a reload, a world
 * change or a resize resets that state.
 */
package com.fensafen.jujutsucraftaddon.client.shader;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.UroFoldVisibilityAutoCapture;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldHandAnchors;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldWorldMesh;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.mixins.PostChainAccessorMixin;
import com.fensafen.jujutsucraftaddon.util.UroFoldSpaceMath;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

/** Renders the active fold's world pass from an isolated copy of the original scene into the game buffer. */
public final class UroFoldSpaceDistortionEffect {
    /**
     * Post-chain definition loaded by prepare, which accepts it only if it yields exactly two
     * passes and both named temp targets.
     */
    private static final ResourceLocation POST = new ResourceLocation("jujutsucraftaddon", "shaders/post/uro_fold_space.json");
    /**
     * Per-frame decision for each sheet, where true means the ground skin is drawn instead of the
     * warp. shouldDrawGround writes it, render reads it, and beginWorldFrame clears it.
     */
    private static final Map<UroSkySurfaceEntity, Boolean> GROUND = new HashMap<>();
    /**
     * Null whenever no chain is built; hasTargets reports this.
     */
    private static PostChain chain;
    /**
     * Main render target the chain was built against; if the game's main target changes, prepare
     * rebuilds the chain.
     */
    private static RenderTarget target;
    /**
     * Temp targets owned by the chain, so close only drops these references and leaves closing to
     * the chain itself.
     */
    private static RenderTarget original, swap;
    /**
     * Uniforms looked up by name on the first pass; all of them are valid only while chain is
     * non-null.
     */
    private static Uniform viewProjection, inverseViewProjection, anchor, ownerMin, ownerMax, shape, height;
    private static Uniform smear, leftHand, rightHand, leftShoulder, rightShoulder, handsValid, lighting, glint;
    private static Uniform air, airBands, airWave;
    /**
     * Level the chain was built for, compared by reference only.
     */
    private static Object world;
    /**
     * Starting at -1 makes the first prepare always take the reset branch.
     */
    private static int width = -1, heightPixels = -1;
    /**
     * failed stays set across frames until the reset branch in prepare clears it; prepared, ready,
     * applied and restoredDepth only describe the current frame.
     */
    private static boolean failed, prepared, ready, applied, restoredDepth, devOriginal, devFallback;
    /**
     * Volatile because the resource-reload listener and logout set it outside the per-frame render
     * calls.
     */
    private static volatile boolean reload;
    private static String fallbackReason = "none";
    private static float lastStrength;
    private static UroSkySurfaceEntity selected;
    /**
     * Each counter caps its diagnostic log at 90 frames.
     */
    private static int devDiagnosticFrames, devPreparedFrames;

    private UroFoldSpaceDistortionEffect() {
    }

    /**
     * Clears every static reference before closing the old chain, so even if closing throws, no
     * caller is left holding a uniform or temp target of a dead chain.
     */
    private static void close() {
        PostChain old = chain;
        chain = null;
        swap = original = target = null;
        smear = height = shape = ownerMax = ownerMin = anchor = null;
        inverseViewProjection = viewProjection = handsValid = rightShoulder = leftShoulder = rightHand = leftHand = null;
        glint = lighting = airWave = airBands = air = null;
        if (old != null) {
            old.close();
        }
    }

    /**
     * Rejects a temp target that is missing, has a different size from main, or has a negative
     * color or depth id. The throw is caught by prepare, which then marks the chain failed.
     */
    private static void check(RenderTarget fbo, int w, int h) {
        if (fbo == null || fbo.f_83915_ != w || fbo.f_83916_ != h
                || fbo.m_83975_() < 0 || fbo.m_83980_() < 0) {
            throw new IllegalStateException("A145 scene target missing color/depth");
        }
        fbo.m_83947_(true);
        fbo.m_83949_();
    }

    /**
     * Returns whether the warp can run this frame. The prepared flag means only the first call per
     * frame does the work, and later calls return the cached ready.
     */
    private static boolean prepare() {
        if (prepared) {
            return ready;
        }
        // Set before any early return, so every early exit below leaves ready false for the rest
        // of the frame.
        prepared = true;
        ready = false;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_;
        int h = main.f_83916_;
        // Example: resizing from 1920x1080 to 1280x720 makes width != w, so the chain is closed
        // and failed is cleared, and a new chain is built further down. A reload, a new level or a
        // swapped main target have the same effect.
        if (reload || world != mc.f_91073_ || width != w || heightPixels != h
                || (target != null && target != main)) {
            close();
            failed = false;
            reload = false;
            world = mc.f_91073_;
            width = w;
            heightPixels = h;
        }
        // Without a level nothing can be selected, and ready stays false.
        if (mc.f_91073_ == null) {
            return false;
        }
        // Selection runs even when the chain has failed, because shouldDrawGround still needs
        // selected to tell the chosen sheet from the others.
        selected = select(mc, mc.getPartialTick(), mc.f_91063_.m_109153_().m_90583_());
        // Diagnostic logging, active only with the capture system property and capped at 90
        // frames.
        if (Boolean.getBoolean("jjkur.a146capture") && devPreparedFrames < 90) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof UroSkySurfaceEntity sheet && sheet.style() == 1
                        && sheet.contactTick() != Long.MIN_VALUE) {
                    devPreparedFrames++;
                    JujutsucraftaddonMod.LOGGER.info(
                            "A146 prepare route tick={} partial={} camera={} selected={} removed={} age={} distance2={} clientOwner={} handFrame={}",
                            mc.f_91073_.m_46467_(), mc.getPartialTick(),
                            mc.f_91063_.m_109153_().m_90583_(), selected == null ? -1 : selected.m_19879_(),
                            sheet.m_213877_(), mc.f_91073_.m_46467_() + mc.getPartialTick()
                                    - sheet.contactTick(),
                            sheet.m_20238_(mc.f_91063_.m_109153_().m_90583_()),
                            mc.f_91073_.m_6815_(sheet.ownerId()) instanceof AbstractClientPlayer,
                            UroFoldHandAnchors.frameId());
                }
            }
        }
        // With no sheet to warp, the chain and its targets are released rather than kept idle.
        if (selected == null) {
            if (chain != null) {
                close();
            }
            return false;
        }
        // A forced dev fallback or an active shader pack skips the chain entirely, and the sheet
        // gets the ground skin.
        if (devFallback || UroSkyDistortionEffect.shaderPackActive()) {
            fallbackReason = devFallback ? "dev-forced" : "shaderpack";
            return false;
        }
        // A failure stays in place until the reset branch above clears failed.
        if (failed) {
            fallbackReason = "chain-failed";
            return false;
        }
        // The chain under construction stays local until every check passes, so a half-built chain
        // is never published to the statics.
        PostChain candidate = null;
        try {
            if (chain == null) {
                candidate = new PostChain(mc.m_91097_(), mc.m_91098_(), main, POST);
                candidate.m_110025_(w, h);
                List<PostPass> passes = ((PostChainAccessorMixin) candidate).jjku$getPasses();
                // The first pass must be the warp, which carries every Fold uniform. A second pass
                // is also required.
                if (passes.size() != 2) {
                    throw new IllegalStateException("A145 requires warp and opaque copy");
                }
                EffectInstance effect = passes.get(0).m_110074_();
                viewProjection = effect.m_108952_("FoldViewProjection");
                inverseViewProjection = effect.m_108952_("FoldInverseViewProjection");
                anchor = effect.m_108952_("FoldAnchor");
                ownerMin = effect.m_108952_("FoldOwnerMin");
                ownerMax = effect.m_108952_("FoldOwnerMax");
                shape = effect.m_108952_("FoldShape");
                height = effect.m_108952_("FoldHeight");
                smear = effect.m_108952_("FoldSmear");
                leftHand = effect.m_108952_("FoldLeftHand");
                rightHand = effect.m_108952_("FoldRightHand");
                leftShoulder = effect.m_108952_("FoldLeftShoulder");
                rightShoulder = effect.m_108952_("FoldRightShoulder");
                handsValid = effect.m_108952_("FoldHandsValid");
                lighting = effect.m_108952_("FoldLighting");
                glint = effect.m_108952_("FoldGlint");
                air = effect.m_108952_("FoldAir");
                airBands = effect.m_108952_("FoldAirBands");
                airWave = effect.m_108952_("FoldAirWave");
                // If any one uniform is absent, the whole chain is rejected, not run with part of
                // its inputs.
                if (viewProjection == null || inverseViewProjection == null || anchor == null
                        || ownerMin == null || ownerMax == null || shape == null || height == null
                        || smear == null || leftHand == null || rightHand == null
                        || leftShoulder == null || rightShoulder == null || handsValid == null
                        || lighting == null || glint == null || air == null
                        || airBands == null || airWave == null) {
                    throw new IllegalStateException("A145 world uniform missing");
                }
                // Both targets come from the chain definition by name and must match the main
                // target's size, because snapshot blits at full size.
                original = candidate.m_110036_("uro_fold_scene");
                swap = candidate.m_110036_("uro_fold_swap");
                check(original, w, h);
                check(swap, w, h);
                // Published only after every check. Nulling candidate stops the catch from closing
                // the chain just stored.
                chain = candidate;
                candidate = null;
                target = main;
                width = w;
                heightPixels = h;
            }
            fallbackReason = "none";
            ready = true;
            return true;
        } catch (Exception error) {
            if (candidate != null) {
                candidate.close();
            }
            close();
            failed = true;
            fallbackReason = "chain-failed";
            JujutsucraftaddonMod.LOGGER.warn("A145 world pass unavailable; ground skin fallback", error);
            return false;
        } finally {
            // Runs on every outcome, leaving the main target as render expects it afterwards.
            main.m_83947_(false);
        }
    }

    /**
     * Returns true, meaning draw the ground skin, unless the chain is ready and this sheet is the
     * selected one. Example: with sheets A (selected) and B, B always gets true, and A gets true
     * only when prepare fails. The dev original mode forces false for the selected sheet.
     */
    public static boolean shouldDrawGround(UroSkySurfaceEntity scene) {
        boolean useGround = !prepare() || scene != selected;
        if (devOriginal && scene == selected) {
            useGround = false;
        }
        GROUND.put(scene, useGround);
        return useGround;
    }

    /**
     * Returns the sheet nearest the camera that is inside its fold window, or null if none
     * qualifies.
     */
    private static UroSkySurfaceEntity select(Minecraft mc, float partial, Vec3 camera) {
        UroSkySurfaceEntity best = null;
        // Squared limit of 4096, so only sheets less than 64 blocks from the camera can be chosen.
        double nearest = 64.0 * 64.0;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Only style-1 sheets that are still present, have a contact tick and belong to a
            // client-side player are considered.
            if (!(entity instanceof UroSkySurfaceEntity scene) || scene.style() != 1
                    || scene.m_213877_() || scene.contactTick() == Long.MIN_VALUE
                    || !(mc.f_91073_.m_6815_(scene.ownerId()) instanceof AbstractClientPlayer)) {
                continue;
            }
            // Age in ticks including the partial tick. Example: with grip 10 and visual 30, an age
            // of 39.5 passes and 40.0 is skipped.
            double age = mc.f_91073_.m_46467_() + partial - scene.contactTick();
            if (age < 0.0 || age >= scene.foldGripTicks() + scene.foldVisualTicks()) {
                continue;
            }
            double distance = scene.m_20238_(camera);
            // The comparison is strict, so on equal distance the sheet seen first is kept.
            if (distance < nearest) {
                nearest = distance;
                best = scene;
            }
        }
        return best;
    }

    /**
     * Copies color and depth in one full-size blit. GL requires NEAREST filtering whenever depth
     * is blitted, and the sizes match, so no scaling occurs.
     */
    private static void snapshot(RenderTarget from, RenderTarget to) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_);
        GL30.glBlitFramebuffer(0, 0, from.f_83915_, from.f_83916_, 0, 0, to.f_83915_,
                to.f_83916_, GL30.GL_COLOR_BUFFER_BIT
                        | GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
        to.m_83947_(false);
    }

    /**
     * Runs the warp for the selected sheet. The result flags are reset first, so the getters below
     * describe only this frame.
     */
    static void render(RenderLevelStageEvent event, float roll) {
        applied = restoredDepth = false;
        lastStrength = 0.0F;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Costs nothing if shouldDrawGround already ran prepare this frame, and still covers
        // frames where it did not.
        prepare();
        UroSkySurfaceEntity scene = selected;
        if (Boolean.getBoolean("jjkur.a146capture") && devDiagnosticFrames < 90) {
            StringBuilder state = new StringBuilder();
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof UroSkySurfaceEntity sheet && sheet.style() == 1
                        && sheet.contactTick() != Long.MIN_VALUE) {
                    state.append(" id=").append(sheet.m_19879_()).append(" owner=")
                            .append(sheet.ownerId()).append(" ownerType=")
                            .append(mc.f_91073_.m_6815_(sheet.ownerId()) == null ? "null"
                                    : mc.f_91073_.m_6815_(sheet.ownerId()).getClass().getSimpleName())
                            .append(" age=")
                            .append(mc.f_91073_.m_46467_() + event.getPartialTick()
                                    - sheet.contactTick())
                            .append(" distance2=")
                            .append(sheet.m_20238_(event.getCamera().m_90583_()))
                            .append(" life=").append(sheet.foldGripTicks()
                                    + sheet.foldVisualTicks());
                }
            }
            if (state.length() > 0) {
                devDiagnosticFrames++;
                JujutsucraftaddonMod.LOGGER.info(
                        "A146 fold route selected={} prepared={} ready={} ground={} original={} reason={} camera={}{}",
                        scene == null ? -1 : scene.m_19879_(), prepared, ready,
                        GROUND.get(scene), devOriginal, fallbackReason,
                        event.getCamera().m_90583_(), state);
            }
        }
        // No sheet is in range: release the chain, clear the grip effect and leave the main target
        // as expected.
        if (scene == null) {
            if (chain != null) {
                close();
            }
            UroFoldGripDistortionEffect.clear();
            mc.m_91385_().m_83947_(false);
            return;
        }
        // Ground skin or no chain: the grip fallback still gets a view-projection matrix but a
        // strength of 0.
        if (Boolean.TRUE.equals(GROUND.get(scene)) || !prepare()) {
            PoseStack poses = new PoseStack();
            // Rotation order roll, then pitch, then yaw plus 180 gives the camera orientation
            // without translation, so every position sent to the shader is relative to the camera.
            poses.m_252781_(Axis.f_252403_.m_252977_(roll));
            poses.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
            poses.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            Matrix4f vp = new Matrix4f(event.getProjectionMatrix()).mul(poses.m_85850_().m_252922_());
            UroFoldGripDistortionEffect.renderFallback(scene, event, vp, 0.0F);
            return;
        }
        RenderTarget main = mc.m_91385_();
        // Records whether original holds a valid copy, so the catch restores the main target only
        // from a real snapshot.
        boolean saved = false;
        try {
            snapshot(main, original);
            saved = true;
            // Dev mode that copies the scene but does not warp it, leaving the main buffer
            // untouched.
            if (devOriginal) {
                return;
            }
            PoseStack view = new PoseStack();
            view.m_252781_(Axis.f_252403_.m_252977_(roll));
            view.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
            view.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            Matrix4f vp = new Matrix4f(event.getProjectionMatrix()).mul(view.m_85850_().m_252922_());
            Matrix4f inv = new Matrix4f(vp).invert();
            // A singular or broken camera matrix would poison the shader, so it is routed into the
            // failure path.
            if (!vp.isFinite() || !inv.isFinite()) {
                throw new IllegalStateException("A145 non-finite camera matrix");
            }
            viewProjection.m_5679_(vp);
            inverseViewProjection.m_5679_(inv);
            Vec3 camera = event.getCamera().m_90583_();
            Vec3 relative = scene.m_20182_().m_82546_(camera);
            anchor.m_5889_((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
            Entity owner = mc.f_91073_.m_6815_(scene.ownerId());
            // Owner box grown by 0.35 horizontally and 0.2 vertically on each side, then sent
            // relative to the camera.
            AABB box = owner.m_20191_().m_82377_(0.35, 0.2, 0.35);
            ownerMin.m_5889_((float) (box.f_82288_ - camera.f_82479_),
                    (float) (box.f_82289_ - camera.f_82480_),
                    (float) (box.f_82290_ - camera.f_82481_));
            ownerMax.m_5889_((float) (box.f_82291_ - camera.f_82479_),
                    (float) (box.f_82292_ - camera.f_82480_),
                    (float) (box.f_82293_ - camera.f_82481_));
            // Hand anchors exist only for player owners. Otherwise handsValid is 0 and the hand
            // uniforms keep their earlier values.
            UroFoldHandAnchors.Snapshot hands = owner instanceof AbstractClientPlayer player
                    ? UroFoldHandAnchors.snapshot(player) : null;
            handsValid.m_5985_(hands == null ? 0.0F : 1.0F);
            if (hands != null) {
                setHand(leftHand, hands.left().grip(), camera);
                setHand(rightHand, hands.right().grip(), camera);
                setHand(leftShoulder, hands.left().shoulder(), camera);
                setHand(rightShoulder, hands.right().shoulder(), camera);
            }
            // Tunables are read in degrees and sent in radians.
            shape.m_5805_((float) scene.foldWorldValue("radius"),
                    (float) scene.foldWorldValue("core_radius"),
                    (float) scene.foldWorldValue("peak_radius"),
                    (float) Math.toRadians(scene.foldWorldValue("angle_deg")));
            height.m_5889_((float) scene.foldWorldValue("height_min"),
                    (float) scene.foldWorldValue("height_max"),
                    (float) scene.foldWorldValue("height_fade"));
            // The envelope's key points are offset by the grip time. Example: grip 10, build 5,
            // strong 20 and visual 30 give points 10, 15, 30 and 40 ticks after contact.
            double age = mc.f_91073_.m_46467_() + event.getPartialTick() - scene.contactTick();
            double start = scene.foldGripTicks();
            lastStrength = (float) UroFoldSpaceMath.envelope(age, start,
                    start + scene.foldBuildTicks(), start + scene.foldGroundValue("strong_ticks"),
                    start + scene.foldVisualTicks());
            // The sample count goes through boundedSampleCount before it reaches the shader.
            smear.m_5889_((float) Math.toRadians(scene.foldWorldValue("smear_angle_deg")),
                    UroFoldSpaceMath.boundedSampleCount(scene.foldWorldValue("samples")), lastStrength);
            lighting.m_5805_((float) scene.foldWorldValue("fold_count"),
                    (float) scene.foldWorldValue("fold_pitch"),
                    (float) scene.foldWorldValue("light"),
                    (float) scene.foldWorldValue("shadow"));
            glint.m_7971_((float) scene.foldWorldValue("glint"),
                    (float) scene.foldWorldValue("glint_width"));
            air.m_5805_((float) scene.foldWorldValue("air_min"),
                    (float) scene.foldWorldValue("air_height"),
                    (float) scene.foldWorldValue("air_fade"),
                    (float) scene.foldWorldValue("air_strength"));
            // Set to 1 when the camera entity is the owner and the options' camera-type check
            // passes, which lets the shader apply air_ego_clear.
            boolean ownerEgo = mc.m_91288_() == owner && mc.f_91066_.m_92176_().m_90612_();
            airBands.m_5805_((float) scene.foldWorldValue("air_band_width"),
                    (float) scene.foldWorldValue("air_whitening"),
                    (float) scene.foldWorldValue("air_ego_clear"), ownerEgo ? 1.0F : 0.0F);
            airWave.m_7971_((float) scene.foldWorldValue("air_pitch"),
                    (float) scene.foldWorldValue("air_bend"));
            // The post pass draws a full-screen quad, so blending and depth testing are turned off
            // for it.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.m_110023_(event.getPartialTick());
            // Copies from the untouched snapshot back into the main target after the chain has
            // written to it, and is marked as the depth restore.
            main.m_83945_(original);
            restoredDepth = true;
            applied = true;
            // The grip effect receives the same matrices, both buffers and this frame's strength.
            UroFoldGripDistortionEffect.render(scene, event, vp, inv, original, main, lastStrength);
            if (Boolean.getBoolean("jjkur.a145capture")) {
                UroFoldVisibilityAutoCapture.onWorldPass(scene, event, vp, inv, original, main);
            }
        } catch (RuntimeException error) {
            if (saved) {
                snapshot(original, main);
                restoredDepth = true;
            }
            close();
            failed = true;
            ready = false;
            fallbackReason = "runtime-failed";
            JujutsucraftaddonMod.LOGGER.warn("A145 world pass failed; original restored, ground skin fallback", error);
            // Draws the mesh fallback at the sheet's camera-relative position only if no ground
            // skin was chosen for it this frame, then marks it so it is not drawn twice.
            if (!Boolean.TRUE.equals(GROUND.get(scene))) {
                main.m_83947_(false);
                PoseStack poses = new PoseStack();
                poses.m_252781_(Axis.f_252403_.m_252977_(roll));
                poses.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
                poses.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
                Vec3 relative = scene.m_20182_().m_82546_(event.getCamera().m_90583_());
                poses.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
                MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
                UroFoldWorldMesh.renderFallback(scene, event.getPartialTick(), poses, buffers);
                buffers.m_109911_();
                GROUND.put(scene, true);
            }
        } finally {
            // Restores default blend, depth, cull and color state on every path for the rendering
            // that follows.
            main.m_83947_(false);
            RenderSystem.resetTextureMatrix();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
        }
    }

    /**
     * True only once the chain and the copy back from original have both run this frame.
     */
    public static boolean appliedThisFrame() {
        return applied;
    }

    /**
     * Returns -1 when no sheet was selected this frame.
     */
    public static int selectedSceneIdThisFrame() {
        return selected == null ? -1 : selected.m_19879_();
    }

    /**
     * Sends a world point to the shader as a camera-relative float vector.
     */
    private static void setHand(Uniform uniform, Vec3 point, Vec3 camera) {
        Vec3 relative = point.m_82546_(camera);
        uniform.m_5889_((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
    }

    public static boolean depthRestoredThisFrame() {
        return restoredDepth;
    }

    public static RenderTarget originalScene() {
        return original;
    }

    public static String fallbackReason() {
        return fallbackReason;
    }

    public static float strengthThisFrame() {
        return lastStrength;
    }

    /**
     * Whether a built chain currently exists, whether or not it ran this frame.
     */
    public static boolean hasTargets() {
        return chain != null;
    }

    /**
     * Must run before any shouldDrawGround or render call in a frame, or prepare would return the
     * previous frame's cached result.
     */
    public static void beginWorldFrame() {
        prepared = ready = false;
        selected = null;
        GROUND.clear();
    }

    /**
     * Both dev toggles throw unless one of the capture system properties is set.
     */
    public static void devOriginalFrame(boolean value) {
        if (!Boolean.getBoolean("jjkur.a145capture")
                && !Boolean.getBoolean("jjkur.a146capture")) {
            throw new IllegalStateException("A145/A146 private capture required");
        }
        devOriginal = value;
    }

    public static void devForceFallback(boolean value) {
        if (!Boolean.getBoolean("jjkur.a145capture")
                && !Boolean.getBoolean("jjkur.a146capture")) {
            throw new IllegalStateException("A145/A146 private capture required");
        }
        devFallback = value;
    }

    /**
     * Client-side Forge bus handlers that drive the per-frame reset and the cleanup on logout.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void frame(TickEvent.RenderTickEvent event) {
            // Only the START phase resets, so the state stays stable for the whole frame that
            // follows.
            if (event.phase == TickEvent.Phase.START) {
                UroFoldSpaceDistortionEffect.beginWorldFrame();
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Releases the chain now, and the reload flag makes the next prepare clear failed and
            // rebind to the new level.
            UroFoldSpaceDistortionEffect.close();
            UroFoldSpaceDistortionEffect.reload = true;
        }
    }

    /**
     * Registered on the mod bus. The listener only sets a flag, so the chain is rebuilt lazily by
     * the next prepare on the render path.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {
        }

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> UroFoldSpaceDistortionEffect.reload = true);
        }
    }
}
