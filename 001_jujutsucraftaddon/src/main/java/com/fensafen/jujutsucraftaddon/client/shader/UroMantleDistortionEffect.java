/*
 * Draws a refracting mantle over nearby UroSkySurfaceEntity sheets of style 2, driven by
 * RenderLevelStageEvent. At AFTER_SKY the frame counter advances and per-frame mesh and anchor
 * state resets. At AFTER_CUTOUT_BLOCKS the main target's colour is blitted into an offscreen copy.
 * At AFTER_LEVEL each pending sheet is drawn with a shader that samples that copy. All state is
 * static and shared by the event handlers, the submit callback and the shader registration that
 * fills the uniform fields; failures latch flags that drop drawing to rim-only output or stop it
 * until the next clear.
 */
package com.fensafen.jujutsucraftaddon.client.shader;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.UroMantleBodyAnchors;
import com.fensafen.jujutsucraftaddon.client.renderer.UroMantleWorldMesh;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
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

public final class UroMantleDistortionEffect {
    /**
     * Colour copy of the main target taken at AFTER_CUTOUT_BLOCKS; its texture is bound as
     * SceneSampler for sampled draws.
     */
    private static RenderTarget original;
    /**
     * Backup of the main colour taken just before each sampled sheet draw, blitted back if that
     * draw throws.
     */
    private static RenderTarget before;
    /**
     * Level, main target and size seen by the last refresh; a change in any of them clears
     * everything, so the copies always match the screen they are blitted from.
     */
    private static RenderTarget mainTarget;
    private static ShaderInstance shader;
    private static Uniform viewProjection;
    private static Uniform viewport;
    private static Uniform nearFade;
    private static Uniform centerClear;
    private static Uniform strength;
    private static Uniform rim;
    private static ClientLevel world;
    private static long frame;
    /**
     * Equals frame only when original was filled during the current frame; -1 never matches
     * because frame starts at 0 and only grows.
     */
    private static long snapshotFrame = -1L;
    /**
     * sourceFailed stops snapshots, materialFailed forces rim-only drawing and drawFailed stops
     * drawing; only clear resets them, on reload, a level, target or size change, or logout.
     */
    private static boolean sourceFailed;
    private static boolean materialFailed;
    private static boolean drawFailed;
    /**
     * Keeps the material failure warning to one per clear.
     */
    private static boolean runtimeLogged;
    private static int width = -1;
    private static int height = -1;
    /**
     * Set by the reload listener and consumed by refresh, which then clears all state once.
     */
    private static volatile boolean reload;
    /**
     * Roll from the camera angles event, applied first when building the view-projection matrix.
     */
    private static float cameraRoll;

    private UroMantleDistortionEffect() {}

    /**
     * True only after the registration callback has stored the shader and all six uniforms; a null
     * uniform keeps the whole effect off.
     */
    public static boolean shaderReady() {
        return shader != null && viewProjection != null && viewport != null && nearFade != null
                && centerClear != null && strength != null && rim != null;
    }

    public static boolean snapshotReady() {
        return original != null && snapshotFrame == frame;
    }

    public static boolean hasTargets() {
        return original != null || before != null;
    }

    /**
     * Targets are released before world and size are reset, and the mesh and anchor helpers are
     * cleared with them.
     */
    public static void clear() {
        destroyTargets();
        snapshotFrame = -1L;
        runtimeLogged = false;
        drawFailed = false;
        materialFailed = false;
        sourceFailed = false;
        world = null;
        mainTarget = null;
        width = height = -1;
        UroMantleWorldMesh.clear();
        UroMantleBodyAnchors.clear();
    }

    /**
     * Ids are read before release so restoreRemoving can spot bindings that point at the released
     * objects; the fields are nulled first so a throw during release leaves no stale reference.
     */
    private static void destroyTargets() {
        if (original == null && before == null) return;
        SavedState saved = SavedState.capture();
        RenderTarget oldSource = original;
        RenderTarget oldBefore = before;
        // -1 marks an absent target; GL names are never negative, so it matches no saved binding.
        int sourceFbo = oldSource != null ? oldSource.f_83920_ : -1;
        int sourceTexture = oldSource != null ? oldSource.m_83975_() : -1;
        int beforeFbo = oldBefore != null ? oldBefore.f_83920_ : -1;
        int beforeTexture = oldBefore != null ? oldBefore.m_83975_() : -1;
        original = before = null;
        snapshotFrame = -1L;
        try {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            if (oldSource != null) oldSource.m_83930_();
            if (oldBefore != null) oldBefore.m_83930_();
        } finally {
            saved.restoreRemoving(sourceFbo, sourceTexture, beforeFbo, beforeTexture);
        }
    }

    /**
     * Example: a resize from 1920x1080 to 1280x720 changes width, so clear runs and the next
     * snapshot allocates a 1280x720 copy instead of blitting into the old size.
     */
    private static void refresh() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (reload || world != level || mainTarget != main || width != main.f_83915_
                || height != main.f_83916_) {
            clear();
            world = level;
            reload = false;
            mainTarget = main;
            width = main.f_83915_;
            height = main.f_83916_;
        }
    }

    /**
     * A sheet counts only if it is not removed, has style 2 and its m_20238_ value against the
     * camera position is below 4096.
     */
    private static boolean anyScene() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        for (Entity e : mc.f_91073_.m_104735_()) if (e instanceof UroSkySurfaceEntity sheet
                && !sheet.m_213877_() && sheet.style() == 2
                && sheet.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 4096) return true;
        return false;
    }

    /**
     * refresh runs first so a resized or replaced target is rebuilt before the blit; with no scene
     * or with a shader pack active, the targets are dropped instead of kept.
     */
    private static void snapshot() {
        refresh();
        if (!anyScene() || UroSkyDistortionEffect.shaderPackActive()) { destroyTargets(); return; }
        if (sourceFailed || !shaderReady()) return;
        SavedState saved = SavedState.capture();
        try {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            // Allocated lazily at the main target's size; refresh guarantees the size still
            // matches on later frames.
            if (original == null) {
                original = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                original.m_83949_();
            }
            // Read and draw framebuffers are bound separately; the saved state puts both back in
            // finally.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, original.f_83920_);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, original.f_83915_,
                    original.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // The copy is valid for this frame only; AFTER_SKY resets the marker each frame.
            snapshotFrame = frame;
        } catch (RuntimeException error) {
            destroyTargets();
            snapshotFrame = -1L;
            // Latching this stops further snapshot attempts, so later draws run unsampled with a
            // rim fallback label.
            sourceFailed = true;
            JujutsucraftaddonMod.LOGGER.warn("A152 world source unavailable; narrow mantle rims only", error);
        } finally {
            saved.restore();
        }
    }

    /**
     * takePending is also called on every early exit, discarding its result, so skipped frames
     * still consume the queued sheets.
     */
    private static void draw(RenderLevelStageEvent event) {
        refresh();
        if (world == null || !shaderReady() || drawFailed) { UroMantleWorldMesh.takePending(); return; }
        // The stack holds only roll, pitch and yaw plus 180 degrees, so vp carries camera rotation
        // and projection with no translation.
        PoseStack stack = new PoseStack();
        stack.m_252781_(Axis.f_252403_.m_252977_(cameraRoll));
        stack.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
        stack.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        Matrix4f vp = new Matrix4f(event.getProjectionMatrix())
                .mul(stack.m_85850_().m_252922_());
        // A non-finite matrix would feed NaN or infinity to the shader, so the frame's sheets are
        // dropped.
        if (!vp.isFinite()) { UroMantleWorldMesh.takePending(); return; }
        boolean pack = UroSkyDistortionEffect.shaderPackActive();
        boolean sourceAvailable = snapshotReady() && !pack;
        for (UroSkySurfaceEntity sheet : UroMantleWorldMesh.takePending()) {
            if (sheet.m_213877_() || sheet.m_9236_() != world || sheet.style() != 2) continue;
            SavedState saved = SavedState.capture();
            boolean backedUp = false;
            // Example: no snapshot this frame, no shader pack and no material failure gives
            // sampled false with label "world-source-unavailable-rims".
            boolean sampled = sourceAvailable && !materialFailed;
            String fallback = sampled ? "none" : pack ? "shaderpack-rims"
                    : materialFailed ? "runtime-fallback-rims" : "world-source-unavailable-rims";
            try {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                RenderTarget main = Minecraft.m_91087_().m_91385_();
                if (sampled) {
                    // The main colour is backed up before the sheet writes to it, so a throw
                    // mid-draw can undo partial output.
                    if (before == null) {
                        before = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                        before.m_83949_();
                    }
                    copyColor(main, before);
                    backedUp = true;
                }
                // Main must be the bound draw target, because copyColor leaves before bound.
                main.m_83947_(false);
                // Centre clearing applies only when the camera entity's id equals the sheet's
                // ownerId and the options check also passes; otherwise 0 is sent.
                boolean ego = Minecraft.m_91087_().m_91288_() != null
                        && Minecraft.m_91087_().m_91288_().m_19879_() == sheet.ownerId()
                        && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
                viewProjection.m_5679_(vp);
                viewport.m_7971_(main.f_83915_, main.f_83916_);
                nearFade.m_7971_((float) sheet.mantleVisualValue("near_fade_start"),
                        (float) sheet.mantleVisualValue("near_fade_end"));
                centerClear.m_5985_(ego ? (float) sheet.mantleVisualValue("ego_center_clear") : 0.0F);
                strength.m_5985_((float) sheet.mantleVisualValue("refraction_px"));
                // Texture 0 is bound when not sampling, so the sampler never reads a copy from an
                // earlier frame.
                shader.m_173350_("SceneSampler", sampled ? original.m_83975_() : 0);
                UroMantleWorldMesh.draw(sheet, event, vp, sampled, fallback);
            } catch (RuntimeException error) {
                if (backedUp) copyColor(before, Minecraft.m_91087_().m_91385_());
                UroMantleWorldMesh.abortBuffers();
                materialFailed = true;
                if (!runtimeLogged) {
                    runtimeLogged = true;
                    JujutsucraftaddonMod.LOGGER.warn(
                            "A152 mantle material failed; current world restored before narrow rim fallback", error);
                }
                try {
                    Minecraft.m_91087_().m_91385_().m_83947_(false);
                    UroMantleWorldMesh.draw(sheet, event, vp, false, "runtime-fallback-rims");
                } catch (RuntimeException fallbackError) {
                    if (backedUp) copyColor(before, Minecraft.m_91087_().m_91385_());
                    UroMantleWorldMesh.abortBuffers();
                    drawFailed = true;
                    JujutsucraftaddonMod.LOGGER.warn(
                            "A152 mantle core unavailable; geometry disabled until reload", fallbackError);
                }
            } finally {
                // State is restored per sheet, so each sheet starts from the state seen before the
                // loop.
                saved.restore();
            }
        }
    }

    /**
     * Copies colour only, with nearest filtering, from full source to full destination, then
     * leaves the destination bound for writing.
     */
    private static void copyColor(RenderTarget from, RenderTarget to) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_);
        GL30.glBlitFramebuffer(0, 0, from.f_83915_, from.f_83916_, 0, 0, to.f_83915_, to.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        to.m_83947_(false);
    }

    /**
     * Renders one built buffer with the mantle shader; a null buffer means nothing was built and
     * leaves the state untouched.
     */
    public static void submit(BufferBuilder builder, boolean edge) {
        BufferBuilder.RenderedBuffer buffer = builder.m_231168_();
        if (buffer == null) return;
        // The rim uniform is 1 for edge geometry and 0 for the body.
        rim.m_142617_(edge ? 1 : 0);
        RenderSystem.setShader(() -> shader);
        shader.m_173363_();
        try {
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth is tested with LEQUAL but not written, so the mantle is hidden behind nearer
            // world geometry without occluding anything drawn later.
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            // Colour is alpha-blended while the ZERO and ONE alpha factors leave the destination
            // alpha unchanged.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
            BufferUploader.m_231209_(buffer);
        } finally {
            // Cull, depth and blend settings are left as set here; draw restores its captured
            // state after each sheet.
            shader.m_173362_();
        }
    }

    // Snapshot of the GL state touched here, so it can be put back afterwards.
    private record SavedState(boolean blend, boolean depth, boolean cull, boolean mask,
            int function, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha,
            int eqRgb, int eqAlpha, int readFbo, int drawFbo, int activeTexture, int texture0,
            int program, int[] bounds, ShaderInstance previousShader) {
        /**
         * The unit-0 texture is read by switching units and back, so the active unit is unchanged
         * after capture.
         */
        static SavedState capture() {
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(active);
            int[] bounds = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, bounds);
            return new SavedState(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE), GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    active, texture, GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), bounds,
                    RenderSystem.getShader());
        }
        void restore() { restoreRemoving(-1, -1, -1, -1); }
        // Bindings that point at just-deleted framebuffers/textures fall back to the main target / no texture.
        void restoreRemoving(int removedFboA, int removedTextureA, int removedFboB, int removedTextureB) {
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthMask(mask); RenderSystem.depthFunc(function);
            int mainFbo = Minecraft.m_91087_().m_91385_().f_83920_;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                    readFbo == removedFboA || readFbo == removedFboB ? mainFbo : readFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,
                    drawFbo == removedFboA || drawFbo == removedFboB ? mainFbo : drawFbo);
            RenderSystem.viewport(bounds[0], bounds[1], bounds[2], bounds[3]);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(texture0 == removedTextureA || texture0 == removedTextureB ? 0 : texture0);
            GlStateManager._activeTexture(activeTexture);
            // Both RenderSystem's tracked shader and the raw GL program are restored, since they
            // are tracked separately.
            RenderSystem.setShader(() -> previousShader);
            GlStateManager._glUseProgram(program);
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void renderLevel(RenderLevelStageEvent event) {
            // Clearing snapshotFrame here stops a copy from the previous frame being sampled if
            // this frame's snapshot is skipped.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                refresh(); frame++; snapshotFrame = -1L; UroMantleWorldMesh.beginWorldFrame();
                UroMantleBodyAnchors.beginWorldFrame();
            }
            else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) snapshot();
            else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) draw(event);
        }
        @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
            // Catches a level change even when no level stage runs, such as during loading
            // screens.
            if (event.phase == TickEvent.Phase.END && world != Minecraft.m_91087_().f_91073_) refresh();
        }
        @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void camera(ViewportEvent.ComputeCameraAngles event) { cameraRoll = event.getRoll(); }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}
        /**
         * Everything is cleared and the uniforms nulled before registering, so shaderReady stays
         * false until the callback runs; a load failure throws IOException out of the handler.
         */
        @SubscribeEvent public static void shaders(RegisterShadersEvent event) throws IOException {
            clear(); shader = null; rim = strength = centerClear = nearFade = viewport = viewProjection = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsucraftaddon", "uro_mantle_world"),
                    DefaultVertexFormat.f_85815_), loaded -> {
                shader = loaded; viewProjection = loaded.m_173348_("MantleViewProjection");
                viewport = loaded.m_173348_("MantleViewport"); nearFade = loaded.m_173348_("MantleNearFade");
                centerClear = loaded.m_173348_("MantleCenterClear"); strength = loaded.m_173348_("MantleStrengthPx");
                rim = loaded.m_173348_("MantleRim");
            });
        }
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
            // The listener only raises the flag; the clear and rebuild happen later in refresh on
            // the render path.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> reload = true);
        }
    }
}
