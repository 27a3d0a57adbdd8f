/*
 * Applies the full-screen shader chain from shaders/post/black_flash.json whenever
 * BlackFlashRenderer.postFrame reports an active frame. The two hooks split on
 * minecraft.f_91066_.f_92062_: onBeforeGui calls process while it is false and f_91080_ is null,
 * and onAfterLevel calls it while it is true. process builds the chain lazily through ensureChain,
 * writes five uniforms from the frame, runs the chain and restores render state. The chain and
 * uniforms are static and are rebuilt when the main target or window size changes. A failure sets
 * loadFailed and stops retries until a resource reload.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the JSON-defined full-screen Black Flash {@link PostChain}.
 *
 * <p>The GUI-level hook renders the effect between the completed level pass and
 * the GUI. When the GUI is hidden, it runs at
 * {@link RenderLevelStageEvent.Stage#AFTER_LEVEL} instead.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class BlackFlashPostEffect {
    private static final ResourceLocation POST_CHAIN =
        new ResourceLocation("jujutsucraftaddon", "shaders/post/black_flash.json");

    /**
     * Written by the reload listener and read on the render thread, hence volatile; while it is
     * null, ensureChain uses the client's own resource manager.
     */
    private static volatile ResourceManager currentResources;
    private static volatile boolean resourcesChanged;
    private static PostChain chain;
    private static RenderTarget chainTarget;
    private static Uniform modeUniform;
    private static Uniform strengthUniform;
    private static Uniform seedUniform;
    private static Uniform focusUniform;
    private static Uniform progressUniform;
    /**
     * -1 never equals a real window size, so a closed chain can never pass the size comparison in
     * process.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;
    /**
     * Set by fail and cleared by a resource reload; while it is set, ensureChain returns false
     * without trying to build anything.
     */
    private static boolean loadFailed;
    /**
     * Limits logging to one error per reload cycle, since onResourcesReloaded clears it.
     */
    private static boolean failureLogged;

    private BlackFlashPostEffect() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBeforeGui(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) return;
        process(event.getPartialTick());
    }

    @SubscribeEvent
    public static void onAfterLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Acts only when f_92062_ is set, the opposite of onBeforeGui's test, so at most one hook
        // runs process for any value of that flag.
        if (!Minecraft.m_91087_().f_91066_.f_92062_) return;
        process(event.getPartialTick());
    }

    /**
     * Stays true from the first load or run failure until a reload clears it, so callers can use
     * it to switch to a fallback.
     */
    public static boolean unavailable() { return loadFailed; }

    /**
     * Closing must happen on the render thread, so calls from any other thread are queued with
     * recordRenderCall.
     */
    public static void release() {
        if (chain == null) return;
        if (RenderSystem.isOnRenderThread()) {
            closeChain();
        } else {
            RenderSystem.recordRenderCall(BlackFlashPostEffect::closeChain);
        }
    }

    private static void process(float partialTick) {
        // The config is checked first, so a disabled effect never loads the chain.
        if (!BlackFlashClientConfig.POST_IMPACT_FRAMES.get()
            || BlackFlashClientConfig.POST_IMPACT_STRENGTH.get() <= 0.0) return;
        BlackFlashRenderer.PostFrame frame = BlackFlashRenderer.postFrame(partialTick);
        if (frame == null || frame.mode() == 0 || frame.strength() <= 0.0F) return;
        // A reload may have queued its invalidation without it having run yet; checking the
        // volatile flag here closes the stale chain before it is used.
        if (resourcesChanged) invalidateForReload();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91080_ != null) return;
        RenderTarget mainTarget = minecraft.m_91385_();
        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        // The chain is tied to one render target and size, so a new target or a resize closes it,
        // and ensureChain below rebuilds it.
        if (chain != null && (chainTarget != mainTarget || chainWidth != width || chainHeight != height)) {
            closeChain();
            loadFailed = false;
        }
        if (!ensureChain(minecraft, mainTarget, width, height)) return;
        // ensureChain only returns true once all five uniforms have been found on the first pass,
        // so none of these is null here.
        modeUniform.m_142617_(frame.mode());
        strengthUniform.m_5985_(frame.strength());
        seedUniform.m_5985_(frame.seed());
        focusUniform.m_7971_(frame.focusX(), frame.focusY());
        progressUniform.m_5985_(frame.progress());
        try {
            RenderSystem.disableBlend();
            // Depth testing and depth writes are off, so the full-screen passes are neither
            // clipped by nor written into the depth buffer.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.resetTextureMatrix();
            chain.m_110023_(partialTick);
        } catch (RuntimeException exception) {
            fail(exception);
        } finally {
            // Rebind the main target and restore the default render state.
            mainTarget.m_83947_(false);
            restoreState();
        }
    }

    private static boolean ensureChain(Minecraft minecraft, RenderTarget mainTarget, int width, int height) {
        if (chain != null) return true;
        if (loadFailed) return false;
        PostChain candidate = null;
        try {
            // Prefers the manager from the last reload over the client's current one.
            ResourceManager resources = currentResources != null ? currentResources : minecraft.m_91098_();
            // The candidate stays local until every check passes, so a half-built chain is never
            // published.
            candidate = new PostChain(minecraft.m_91097_(), resources, mainTarget, POST_CHAIN);
            candidate.m_110025_(width, height);
            List<PostPass> passes = findPasses(candidate);
            // The passes come from a field found by reflection; finding no passes, or no such
            // field, counts as a load failure.
            if (passes.isEmpty()) throw new IllegalStateException("Black Flash post chain contains no passes");
            // These names must match uniforms on the first pass's shader program; a missing one
            // throws below and is handled as a load failure.
            Uniform newMode = passes.get(0).m_110074_().m_108952_("Mode");
            Uniform newStrength = passes.get(0).m_110074_().m_108952_("Strength");
            Uniform newSeed = passes.get(0).m_110074_().m_108952_("EffectSeed");
            Uniform newFocus = passes.get(0).m_110074_().m_108952_("ImpactCenter");
            Uniform newProgress = passes.get(0).m_110074_().m_108952_("SequenceProgress");
            if (newMode == null || newStrength == null || newSeed == null || newFocus == null || newProgress == null) {
                throw new IllegalStateException("Black Flash post uniforms are missing");
            }
            chain = candidate;
            // Cleared after publishing, so the catch block cannot close the chain that is now in
            // use.
            candidate = null;
            chainTarget = mainTarget;
            chainWidth = width;
            chainHeight = height;
            modeUniform = newMode;
            strengthUniform = newStrength;
            seedUniform = newSeed;
            focusUniform = newFocus;
            progressUniform = newProgress;
            return true;
        } catch (Exception exception) {
            // Only the unpublished candidate needs closing here, because chain is still null on
            // this path.
            if (candidate != null) candidate.close();
            fail(exception);
            return false;
        }
    }

    private static void fail(Exception exception) {
        // Closes before flagging, so after a failure chain is null and process stops at
        // ensureChain until loadFailed is cleared.
        closeChain();
        loadFailed = true;
        if (!failureLogged) {
            failureLogged = true;
            LogUtils.getLogger().error("Could not run Black Flash post shader {}; using overlay fallback", POST_CHAIN, exception);
        }
    }

    /** Finds the chain's pass list by reflection: the first non-empty list field holding only passes. */
    private static List<PostPass> findPasses(PostChain candidate) throws ReflectiveOperationException {
        for (Field field : PostChain.class.getDeclaredFields()) {
            if (!List.class.isAssignableFrom(field.getType())) continue;
            // setAccessible lets the field be read whatever its access modifier.
            field.setAccessible(true);
            Object value = field.get(candidate);
            if (value instanceof List<?> list && !list.isEmpty() && list.stream().allMatch(PostPass.class::isInstance)) {
                return list.stream().map(PostPass.class::cast).toList();
            }
        }
        // Reached when no list field matches; ensureChain catches this as a load failure.
        throw new NoSuchFieldException("PostChain pass list");
    }

    private static void onResourcesReloaded(ResourceManager resources) {
        // May run off the render thread, so it only records flags and defers the chain close;
        // clearing loadFailed and failureLogged gives the new resources one fresh attempt with
        // fresh logging.
        currentResources = resources;
        resourcesChanged = true;
        loadFailed = false;
        failureLogged = false;
        if (RenderSystem.isOnRenderThread()) {
            invalidateForReload();
        } else {
            RenderSystem.recordRenderCall(BlackFlashPostEffect::invalidateForReload);
        }
    }

    /**
     * Runs on the render thread, either directly or through recordRenderCall; clearing
     * resourcesChanged stops process from closing the next chain again.
     */
    private static void invalidateForReload() {
        closeChain();
        resourcesChanged = false;
        loadFailed = false;
    }

    /**
     * Works when chain is already null and resets the uniforms and size either way, so fail,
     * release and reload can all call it.
     */
    private static void closeChain() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        chainTarget = null;
        modeUniform = null;
        strengthUniform = null;
        seedUniform = null;
        focusUniform = null;
        progressUniform = null;
        chainWidth = -1;
        chainHeight = -1;
    }

    /**
     * Undoes the state set before the run: the default blend function with blending left off, and
     * depth testing, depth writes and culling turned on.
     */
    private static void restoreState() {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        @SubscribeEvent
        public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) BlackFlashPostEffect::onResourcesReloaded);
        }
    }
}
