package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.slf4j.Logger;

final class FugaFx {

    static final Logger LOGGER = LogUtils.getLogger();

    enum VfxBlend {
        ALPHA,
        ADDITIVE,
        SOFT_ADD,
        DISTORTION
    }

    static final class VfxBloom {
        static PostChain chain;
        static PostPass composite;
        static PostPass thresholdPass;
        static RenderTarget source;
        static ClientLevel lastLevel;
        static Matrix4f view;
        static int width;
        static int height;
        static boolean failed;
        static boolean stencil;

        /** Disabled by default. Enable with -Dvfxjjkuaddon.postdiagnostics=true to dump
         * before/vfx/distort/scene/after PNGs into fuga-post-diagnostics/&lt;timestamp&gt;/
         * for the first three frames. */
        static final boolean POST_DIAGNOSTICS = Boolean.getBoolean("vfxjjkuaddon.postdiagnostics");
        static int diagnosticFrame;
        static Path diagnosticRoot;

        public static float bloomStrength = 1.2F;
        public static float bloomThreshold = 0.6F;
        public static float exposure = 1.0F;
        public static float saturation = 1.0F;

        public static boolean available() {
            return chain != null && !failed;
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            VfxManager.tick();
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // A new or absent level drops the chain, the failure flag and the old view matrix, so
            // none of them carry into another world.
            if (level != lastLevel) {
                close();
                failed = false;
                view = null;
                lastLevel = level;
            }
        }

        @SubscribeEvent
        public static void render(RenderLevelStageEvent event) {
            // The view matrix is copied at AFTER_PARTICLES and reused at AFTER_LEVEL. Until a copy
            // exists, AFTER_LEVEL draws nothing.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
                return;
            }
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || view == null || (!VfxManager.active(event.getPartialTick()) && !ScreenFx.active())) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            RenderTarget main = mc.m_91385_();
            if (mc.f_91073_ == null || main.f_83915_ < 1 || main.f_83916_ < 1) {
                return;
            }
            if (failed) {
                main.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view);
                return;
            }
            try {
                // The chain is tied to one main target, so it is rebuilt whenever that target
                // object or its stencil setting changes, not just its size.
                if (chain == null || source != main || stencil != main.isStencilEnabled()) {
                    initialize(mc, main);
                }
                if (width != main.f_83915_ || height != main.f_83916_) {
                    resize(main.f_83915_, main.f_83916_);
                }
                // Only the first three frames are dumped. The counter advances once per frame,
                // after all five images are written.
                boolean diagnose = POST_DIAGNOSTICS && diagnosticFrame < 3;
                if (diagnose) {
                    dumpTarget(main, "before");
                }
                RenderTarget vfx = chain.m_110036_("vfx");
                // Cleared to transparent black so only this frame's effects reach the composite.
                vfx.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
                vfx.m_83954_(Minecraft.f_91002_);
                vfx.m_83945_(main);
                vfx.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view);
                RenderTarget distort = chain.m_110036_("distort");
                distort.m_83931_(0.5F, 0.5F, 0.0F, 0.0F);
                distort.m_83954_(Minecraft.f_91002_);
                distort.m_83945_(main);
                distort.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view, VfxBlend.DISTORTION);
                if (diagnose) {
                    dumpTarget(vfx, "vfx");
                    dumpTarget(distort, "distort");
                }
                // Negative tunables are clamped to zero before they reach the shader.
                composite.m_110074_().m_108960_("BloomStrength").m_5985_(Math.max(0.0F, bloomStrength));
                composite.m_110074_().m_108960_("Exposure").m_5985_(Math.max(0.0F, exposure));
                composite.m_110074_().m_108960_("Saturation").m_5985_(Math.max(0.0F, saturation));
                // The threshold is pushed every frame because bloomThreshold is public and may
                // change after initialize.
                thresholdPass.m_110074_().m_108960_("Threshold").m_5985_(Math.max(0.0F, bloomThreshold));
                ScreenFx.apply(composite.m_110074_(), view, event.getCamera().m_90583_());
                // Blend and depth test are turned off so each pass overwrites its output instead
                // of mixing with it.
                RenderSystem.disableBlend();
                RenderSystem.disableDepthTest();
                chain.m_110023_(event.getPartialTick());
                if (diagnose) {
                    dumpTarget(chain.m_110036_("scene"), "scene");
                    dumpTarget(main, "after");
                    diagnosticFrame++;
                }
                main.m_83945_(vfx);
            } catch (IOException | RuntimeException error) {
                LOGGER.error("[FugaBloom] Bloom failed; using direct VFX until reload", error);
                close();
                failed = true;
                main.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view);
            } finally {
                main.m_83947_(true);
                RenderSystem.depthFunc(515);
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                RenderSystem.enableCull();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
            }
        }

        /** Writes the given target to fuga-post-diagnostics/&lt;timestamp of the first dump&gt;/. */
        static void dumpTarget(RenderTarget target, String name) throws IOException {
            if (diagnosticRoot == null) {
                // One directory per run, made on the first dump. Files are named like
                // "00_before.png".
                diagnosticRoot = Path.of("fuga-post-diagnostics", Long.toString(System.currentTimeMillis()));
                Files.createDirectories(diagnosticRoot);
            }
            // Reading the target changes the active texture unit and 2D binding, so both are saved
            // here and restored below.
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            try (NativeImage pixels = Screenshot.m_92279_(target)) {
                pixels.m_85066_(diagnosticRoot.resolve(String.format(Locale.ROOT, "%02d_%s.png", diagnosticFrame, name)));
            } finally {
                RenderSystem.activeTexture(active);
                RenderSystem.bindTexture(binding);
            }
        }

        static void clearScreenFx(PostPass pass) {
            // Zeroes every screen effect. The focus point goes back to the centre of the screen,
            // 0.5, 0.5.
            for (String name : new String[]{"Darken", "Invert", "RadialBlur", "SpeedLines", "ImpactFrame", "Chromatic"}) {
                pass.m_110074_().m_108960_(name).m_5985_(0.0F);
            }
            for (String name : new String[]{"ScreenFlash", "ScreenTint", "VignetteColor"}) {
                pass.m_110074_().m_108960_(name).m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
            }
            pass.m_110074_().m_108960_("ScreenFocus").m_7971_(0.5F, 0.5F);
        }

        static void initialize(Minecraft mc, RenderTarget main) throws IOException {
            close();
            source = main;
            stencil = main.isStencilEnabled();
            chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main,
                    new ResourceLocation("jujutsucraftaddon", "shaders/post/vfx_bloom.json"));
            String input = "vfx";
            // Each level thresholds its input into level_a, blurs horizontally into level_b, then
            // vertically back into level_a. The next level reads the previous level_a.
            for (String level : new String[]{"half", "quarter", "eighth"}) {
                PostPass threshold = pass("vfx_threshold", input, level + "_a");
                // Only the half level applies the real threshold. The smaller levels take
                // already-thresholded input, so they use 0.
                threshold.m_110074_().m_108960_("Threshold").m_5985_(level.equals("half") ? bloomThreshold : 0.0F);
                if (level.equals("half")) {
                    thresholdPass = threshold;
                }
                PostPass horizontal = pass("vfx_blur", level + "_a", level + "_b");
                horizontal.m_110074_().m_108960_("Direction").m_7971_(1.0F, 0.0F);
                PostPass vertical = pass("vfx_blur", level + "_b", level + "_a");
                vertical.m_110074_().m_108960_("Direction").m_7971_(0.0F, 1.0F);
                input = level + "_a";
            }
            // The scene copy must be added before the composite, which reads "scene" and writes
            // back into main.
            chain.m_110042_("jujutsucraftaddon:vfx_scene_copy", main, chain.m_110036_("scene"));
            composite = chain.m_110042_("jujutsucraftaddon:vfx_composite", chain.m_110036_("scene"), main);
            aux("VfxSampler", "vfx");
            aux("DistortSampler", "distort");
            aux("BloomSmall", "half_a");
            aux("BloomLarge", "quarter_a");
            aux("BloomWide", "eighth_a");
            resize(main.f_83915_, main.f_83916_);
        }

        static PostPass pass(String program, String input, String output) throws IOException {
            return chain.m_110042_("jujutsucraftaddon:" + program, chain.m_110036_(input), chain.m_110036_(output));
        }

        static void aux(String sampler, String name) {
            RenderTarget target = chain.m_110036_(name);
            composite.m_110069_(sampler, target::m_83975_, target.f_83915_, target.f_83916_);
        }

        /**
         * Each level halves the size again. 1920x1080 gives 960x540, 480x270 and 240x135. The
         * floor of 1 keeps a 5-pixel-wide window at 1 instead of 0 for eighth.
         */
        static void resize(int w, int h) {
            chain.m_110025_(w, h);
            int divisor = 2;
            for (String level : new String[]{"half", "quarter", "eighth"}) {
                for (String suffix : new String[]{"_a", "_b"}) {
                    RenderTarget target = chain.m_110036_(level + suffix);
                    target.m_83941_(Math.max(1, w / divisor), Math.max(1, h / divisor), Minecraft.f_91002_);
                    // Linear filtering smooths the low-resolution bloom when it is sampled at full
                    // size.
                    target.m_83936_(GL11.GL_LINEAR);
                }
                divisor *= 2;
            }
            width = w;
            height = h;
        }

        /**
         * Leaves failed and view untouched; callers reset those themselves.
         */
        public static void close() {
            if (chain != null) {
                chain.close();
            }
            chain = null;
            composite = null;
            thresholdPass = null;
            source = null;
            width = height = 0;
        }

        public static final class Reload {
            @SubscribeEvent
            public static void register(RegisterClientReloadListenersEvent event) {
                event.registerReloadListener(new SimplePreparableReloadListener<Void>() {
                    @Override
                    protected Void m_5944_(ResourceManager manager, ProfilerFiller profiler) {
                        return null;
                    }

                    @Override
                    protected void m_5787_(Void ignored, ResourceManager manager, ProfilerFiller profiler) {
                        // A resource reload drops the chain so it is rebuilt from the new shaders,
                        // and clears the failure to allow a retry.
                        VfxBloom.close();
                        VfxBloom.failed = false;
                        ScreenFx.reset();
                    }
                });
            }
        }
    }

}
