/*
 * Runs an automated capture session on the client, but only when the jjkur.autocapture property
 * names one of two scenes. The client tick handler steps a small state machine: it prepares the
 * window, builds the meshes once, poses the camera for each entry of SHOTS and then holds a
 * benchmark phase before writing a RESULT line and stopping the client. The render tick handler
 * draws the scene every frame once the meshes exist, times each draw and samples FPS during the
 * benchmark. It also saves a PNG whenever the tick side has queued a name in pending and wait has
 * run down. The two handlers share only static fields, so the stage numbers order everything, and
 * stage 9 ends both. Drawing goes into a double-size offscreen target through one shader whose
 * integer Mode uniform selects the pass, and the result is then scaled down onto the main target.
 */
package com.fensafen.jujutsucraftaddon.client.title.anime;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public final class AnimeProof {
    /**
     * True for "wood:titleclash", which hands both mesh building and drawing to ClashScene.
     * ENABLED also accepts "wood:titleanime", which selects the figure scene built in this class.
     */
    private static final boolean CLASH = "wood:titleclash".equals(System.getProperty("jjkur.autocapture", ""));
    private static final boolean ENABLED = CLASH
        || "wood:titleanime".equals(System.getProperty("jjkur.autocapture", ""));
    /**
     * Camera pose for one screenshot. Yaw and pitch, in degrees, rotate the view around
     * GojoFigure.PIVOT, and dolly is added to the 4.33 base distance, so larger values move the
     * camera back. ClashScene receives only yaw and pitch.
     */
    private record Shot(String name, float yaw, float pitch, float dolly) {}
    private static final Shot[] SHOTS = {
        new Shot("hero", 0.0F, 0.0F, 0.0F),
        new Shot("winkel_a", -24.0F, 5.0F, 1.5F),
        new Shot("winkel_b", 20.0F, -4.0F, 1.5F),
        new Shot("halbnah", 0.0F, 0.0F, 2.4F)
    };

    /**
     * Filled by the shader-registration callback and left null when the capture is disabled; draw
     * throws while it is still null.
     */
    private static ShaderInstance shader;
    /**
     * Offscreen target at twice the window's physical size, recreated whenever that size changes.
     */
    private static TextureTarget target;
    /**
     * Figure pieces in fill and outline draw order, filled once by build through add; it stays
     * empty in the clash scene.
     */
    private static final List<Part> PARTS = new ArrayList<>();
    private static VertexBuffer sky;
    private static VertexBuffer city;
    private static VertexBuffer streak;
    private static VertexBuffer glow;
    /**
     * Vertex total of every uploaded mesh, reported in the BUILT and RESULT lines.
     */
    private static int vertexCount;
    /**
     * 0 prepares the window, 1 builds, 2 and 3 alternate through the shots, 4 benchmarks and 9 is
     * final; the frame handler draws only from stage 2 on.
     */
    private static int stage;
    /**
     * Client ticks to skip before step advances; the frame handler also holds a queued screenshot
     * until this reaches zero.
     */
    private static int wait;
    private static int shot;
    private static long started;
    /**
     * Wall time spent inside draw and the number of timed frames; both are reset when the
     * benchmark starts, so the reported average covers that phase only.
     */
    private static long sceneNanos;
    private static long sceneCount;
    /**
     * Collected only in stage 4. fpsMin starts at Integer.MAX_VALUE so that the first sample
     * replaces it, and finish reports 0 if no sample was taken.
     */
    private static int fpsSum;
    private static int fpsCount;
    private static int fpsMin = Integer.MAX_VALUE;
    /**
     * While this is non-null, step does nothing, which keeps the camera on the queued pose until
     * the frame handler has written the PNG and cleared it.
     */
    private static String pending;
    private static Path output;
    private static Shot current = SHOTS[0];

    private AnimeProof() {}

    /**
     * Shader registration is delivered on the mod event bus, while the Events class below listens
     * on the game bus for tick events.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            if (!ENABLED) return;
            // The callback stores the instance once loading completes, so shader is filled after
            // resource loading rather than during this call.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsucraftaddon", "title_anime"), DefaultVertexFormat.f_85822_),
                shaderInstance -> shader = shaderInstance);
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Any exception thrown by a step ends the run through finish with an EXCEPTION result,
            // instead of failing again on every tick.
            if (!ENABLED || event.phase != TickEvent.Phase.END || stage == 9) return;
            Minecraft minecraft = Minecraft.m_91087_();
            try {
                step(minecraft);
            } catch (Exception exception) {
                JujutsucraftaddonMod.LOGGER.error("Anime proof failed", exception);
                finish(minecraft, "EXCEPTION " + exception);
            }
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void frame(TickEvent.RenderTickEvent event) {
            // Lowest priority at the END phase, so the scene is drawn after other handlers, and
            // only once build has run in stage 1.
            if (!ENABLED || event.phase != TickEvent.Phase.END || stage < 2 || stage == 9) return;
            Minecraft minecraft = Minecraft.m_91087_();
            long start = System.nanoTime();
            try {
                draw(minecraft);
            } catch (Exception exception) {
                JujutsucraftaddonMod.LOGGER.error("Anime proof draw failed", exception);
                finish(minecraft, "DRAW_EXCEPTION " + exception);
                return;
            }
            // Only successful draws are timed; a failing draw ends the run and returns before this
            // point.
            sceneNanos += System.nanoTime() - start;
            ++sceneCount;
            // FPS is sampled per rendered frame, not per tick. A 200-tick benchmark at 60 FPS
            // therefore gives about 600 samples.
            if (stage == 4) {
                int fps = minecraft.m_260875_();
                fpsSum += fps;
                ++fpsCount;
                fpsMin = Math.min(fpsMin, fps);
            }
            // pending is cleared before the write, so a failed save is logged once and step moves
            // on to the next shot.
            if (pending == null || wait > 0) return;
            String shotName = pending + ".png";
            pending = null;
            // The image is read from the main render target, which holds the downscaled scene
            // blitted at the end of draw; try-with-resources closes it.
            try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
                image.m_85066_(output.resolve(shotName));
                log("PNG " + shotName + " " + image.m_84982_() + "x" + image.m_85084_()
                    + " fps=" + minecraft.m_260875_());
            } catch (Exception exception) {
                log("PNG_ERROR " + shotName + " " + exception);
            }
        }
    }

    private static void step(Minecraft minecraft) throws IOException {
        // On the first tick only, this mutes master volume, sets three options to false, saves the
        // options, creates the output directory and logs the window's visibility. The state
        // machine starts on the next tick.
        if (started == 0L) {
            started = System.currentTimeMillis();
            minecraft.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
            minecraft.f_91066_.f_92126_ = false;
            minecraft.f_91066_.f_263744_ = false;
            minecraft.f_91066_.m_231817_().m_231514_(false);
            minecraft.f_91066_.m_92169_();
            output = Path.of(System.getProperty("jjkur.menu.output", "build/MenuCapture/Capture"))
                .toAbsolutePath();
            Files.createDirectories(output);
            log("START hidden=" + (GLFW.glfwGetWindowAttrib(
                    minecraft.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE)
                + " master=" + minecraft.f_91066_.m_246669_(SoundSource.MASTER).m_231551_());
            return;
        }
        // A run that has gone 300,000 ms (five minutes) since the first tick ends with TIMEOUT and
        // reports the stage it was stuck in.
        if (System.currentTimeMillis() - started > 300_000L) {
            finish(minecraft, "TIMEOUT stage=" + stage);
            return;
        }
        if (wait > 0) {
            --wait;
            return;
        }
        // While a shot is queued the machine stands still, so stage 2 cannot move the camera
        // before the frame handler has saved the pose.
        if (pending != null) return;
        switch (stage) {
            case 0 -> {
                // Stays in stage 0 while an overlay is still present, then makes sure the title
                // screen is open.
                if (minecraft.m_91265_() != null) return;
                if (!(minecraft.f_91080_ instanceof TitleScreen)) minecraft.m_91152_(new TitleScreen());
                // Fenster ohne Rahmen
                GLFW.glfwSetWindowAttrib(minecraft.m_91268_().m_85439_(),
                    GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
                // Sets an option to 2, switches the window to 1920 by 1080 and applies the new
                // size; the 30-tick wait lets this settle before the build.
                minecraft.f_91066_.m_231928_().m_231514_(2);
                minecraft.m_91268_().m_166447_(1920, 1080);
                minecraft.m_5741_();
                wait = 30;
                stage = 1;
            }
            case 1 -> {
                // The log line shows whether the shader arrived, since draw fails from stage 2 on
                // without it.
                build();
                log("BUILT vertices=" + vertexCount + " parts=" + PARTS.size()
                    + " shader=" + (shader != null));
                stage = 2;
                wait = 10;
            }
            case 2 -> {
                // Each visit here selects SHOTS[shot] and gives it 6 ticks before stage 3 queues
                // the capture. With four shots this alternates four times; the fifth visit
                // restores the first pose and starts 200 ticks of benchmark sampling.
                if (shot < SHOTS.length) {
                    current = SHOTS[shot];
                    stage = 3;
                    wait = 6;
                    return;
                }
                current = SHOTS[0];
                sceneNanos = 0L;
                sceneCount = 0L;
                stage = 4;
                wait = 200;
            }
            case 3 -> {
                // Queues the capture and advances the index; step then idles until the frame
                // handler clears pending.
                pending = current.name();
                ++shot;
                stage = 2;
            }
            // Reached once the 200 benchmark ticks have counted down.
            case 4 -> finish(minecraft, "DONE");
            default -> {
            }
        }
    }

    /**
     * pale, pow, gain, fill and rimPow feed the Pale, LightPow, LightGain, RimFill and RimPow
     * uniforms for the fill pass. rim sets RimPx and ink sets InkPx, and a zero value skips that
     * outline pass.
     */
    private record Part(VertexBuffer vb, String tex, float ink, float rim, float[] pale,
                        float pow, float gain, float fill, float rimPow) {}

    private static void build() {
        // The clash scene builds its own geometry and reports only a vertex count, which leaves
        // these buffers unset and PARTS empty.
        if (CLASH) {
            vertexCount = ClashScene.build();
            return;
        }
        GojoFigure.setupHead();
        AnimeMesh skyMesh = new AnimeMesh();
        AnimeMesh cityMesh = new AnimeMesh();
        AnimeMesh streakMesh = new AnimeMesh();
        AnimeMesh glowMesh = new AnimeMesh();
        GojoFigure.sky(skyMesh);
        GojoFigure.plane(cityMesh, -9F, 9F, -3.2F, 3.2F, -6F, 1F);
        GojoFigure.plane(streakMesh, -1.5F, 1.5F, -0.85F, 0.85F, 1F, 1F);
        // Two mirrored head points at x = 0.4 and x = -0.4 anchor the glow sprites, and the right
        // one gets the larger pair of values (0.13 and 0.32 against 0.07 and 0.2). Both sprites
        // share one mesh and one draw call.
        float[] right = new float[3];
        float[] left = new float[3];
        GojoFigure.headPoint(0.4F, -0.17F, 0.74F, right);
        GojoFigure.headPoint(-0.4F, -0.17F, 0.74F, left);
        GojoFigure.sprite(glowMesh, right, 0.13F, 0.32F);
        GojoFigure.sprite(glowMesh, left, 0.07F, 0.2F);
        // The backdrop buffers are drawn by name in draw; their vertices begin the running total
        // that add continues.
        sky = skyMesh.upload();
        city = cityMesh.upload();
        streak = streakMesh.upload();
        glow = glowMesh.upload();
        vertexCount = skyMesh.vertices() + cityMesh.vertices() + streakMesh.vertices() + glowMesh.vertices();

        AnimeMesh body = new AnimeMesh();
        AnimeMesh neck = new AnimeMesh();
        AnimeMesh head = new AnimeMesh();
        AnimeMesh ear = new AnimeMesh();
        AnimeMesh hair = new AnimeMesh();
        AnimeMesh arm = new AnimeMesh();
        AnimeMesh fist = new AnimeMesh();
        AnimeMesh fingers = new AnimeMesh();
        GojoFigure.body(body);
        // The sleeve goes into the body mesh, so the two are filled and outlined as one part.
        GojoFigure.sleeve(body);
        GojoFigure.ear(ear);
        GojoFigure.neck(neck);
        GojoFigure.head(head);
        GojoFigure.hair(hair);
        GojoFigure.arm(arm);
        GojoFigure.fist(fist);
        GojoFigure.fingers(fingers);
        float[] bodyPale = new float[]{0F, 0F, 0F};
        float[] skin = new float[]{0.66F, 0.75F, 0.84F};
        // Neck and ear have rim 0 and body has ink 0, so those outline passes are skipped for
        // them; only the head uses the face texture.
        add(body, "body", 0F, 3F, bodyPale, 1F, 0F, 0F, 3.2F);
        add(neck, "body", 4F, 0F, bodyPale, 1F, 0F, 0F, 3.2F);
        add(head, "face", 5F, 12F, new float[]{0.14F, 0.24F, 0.40F}, 9F, 0.75F, 0F, 3.2F);
        add(ear, "body", 4F, 0F, bodyPale, 1F, 0F, 0F, 3.2F);
        add(hair, "body", 3.5F, 3F, new float[]{1F, 1F, 1F}, 2F, 0.22F, 0F, 3.2F);
        add(arm, "body", 4F, 36F, skin, 22F, 0.45F, 1.3F, 6F);
        // Hand dunkler und kuehler als der Arm
        float[] handSkin = new float[]{0.40F, 0.50F, 0.62F};
        add(fist, "body", 4F, 13F, handSkin, 12F, 0.85F, 1.3F, 3.6F);
        add(fingers, "body", 5.5F, 14F, handSkin, 12F, 0.85F, 1.5F, 2.6F);
    }

    private static void add(AnimeMesh mesh, String texture, float ink, float rim, float[] pale,
                            float pow, float gain, float fill, float rimPow) {
        // Counts the vertices before uploading; only the buffer is kept.
        vertexCount += mesh.vertices();
        PARTS.add(new Part(mesh.upload(), texture, ink, rim, pale, pow, gain, fill, rimPow));
    }

    private static int texture(String id) {
        // Resolves textures/gui/title_anime/<id>.png through the texture manager on every draw
        // call and returns its GL id.
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(
            new ResourceLocation("jujutsucraftaddon", "textures/gui/title_anime/" + id + ".png"));
        // linearer Filter, ohne Mipmaps
        texture.m_117960_(true, false);
        return texture.m_117963_();
    }

    private static void draw(Minecraft minecraft) {
        if (shader == null) throw new IllegalStateException("Shader title_anime fehlt");
        int physicalWidth = minecraft.m_91268_().m_85441_();
        int physicalHeight = minecraft.m_91268_().m_85442_();
        // doppelte Aufloesung als Supersample
        if (target == null || target.f_83915_ != physicalWidth * 2
                || target.f_83916_ != physicalHeight * 2) {
            if (target != null) target.m_83930_();
            target = new TextureTarget(physicalWidth * 2, physicalHeight * 2, true,
                Minecraft.f_91002_);
            target.m_83936_(GL11.GL_LINEAR);
        }
        // Cleared to opaque black and bound for writing before any scene is drawn.
        target.m_83931_(0F, 0F, 0F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);

        // ClashScene draws into the same target, and this return skips the state reset and the
        // blit at the end of this method.
        if (CLASH) {
            ClashScene.draw(shader, target, physicalWidth, physicalHeight, current.yaw(), current.pitch());
            return;
        }

        // 26 degree vertical field of view with near 0.3 and far 90. The window aspect matches the
        // target's, because the target only doubles both sides.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(26D),
            physicalWidth / (float) physicalHeight, 0.3F, 90F);
        float[] pivot = GojoFigure.PIVOT;
        // The pose rotates around the pivot and then pushes the scene 4.33 plus dolly away: 6.73
        // units for halbnah and 5.83 for both winkel shots.
        Matrix4f view = new Matrix4f().translate(0F, 0F, -4.33F - current.dolly()).translate(
            pivot[0], pivot[1], pivot[2]).rotateX((float) Math.toRadians(current.pitch())).rotateY(
            (float) Math.toRadians(current.yaw())).translate(-pivot[0], -pivot[1], -pivot[2]);

        // Viewport stays at 1920x1080 whatever size the target actually has.
        shader.m_173356_("Viewport").m_7971_(1920F, 1080F);
        shader.m_173356_("RimDir").m_7971_(-1F, 0.12F);
        shader.m_173356_("Ink").m_5889_(0.004F, 0.012F, 0.04F);
        shader.m_173356_("Glow").m_5889_(0.13F, 0.72F, 0.86F);
        shader.m_173356_("LightDir").m_5889_(-0.74F, 0.34F, 0.58F);

        // The sky is drawn without depth test or depth writes so it stays behind everything. The
        // city is then alpha blended over it while destination alpha is kept (source factor ZERO,
        // destination ONE).
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        mode(3);
        drawVb(sky, "sky", view, projection);

        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
            GlStateManager.DestFactor.ONE);
        mode(4);
        drawVb(city, "city", view, projection);
        RenderSystem.disableBlend();

        // ab hier wieder mit Tiefentest
        RenderSystem.enableDepthTest();
        // LEQUAL lets the later outline passes on the same mesh pass the test at depths equal to
        // the fill.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        mode(0);
        for (Part part : PARTS) {
            // Lighting uniforms are set before each fill draw. The outline loop below does not set
            // them again, so they keep the last part's values.
            shader.m_173356_("Pale").m_5889_(part.pale()[0], part.pale()[1], part.pale()[2]);
            shader.m_173356_("LightPow").m_5985_(part.pow());
            shader.m_173356_("LightGain").m_5985_(part.gain());
            shader.m_173356_("RimFill").m_5985_(part.fill());
            shader.m_173356_("RimPow").m_5985_(part.rimPow());
            drawVb(part.vb(), part.tex(), view, projection);
        }

        // Kontur: erst additiver Randschein, dann Randpass, zuletzt Tinte
        RenderSystem.depthMask(false);
        // With depth writes off, the outlines are tested against the depth of all fills. A part
        // with rim draws an additive mode 5 glow and then an unblended mode 2 pass, and a part
        // with ink then draws mode 1.
        for (Part solid : PARTS) {
            if (solid.rim() > 0F) {
                shader.m_173356_("RimPx").m_5985_(solid.rim());
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
                mode(5);
                drawVb(solid.vb(), solid.tex(), view, projection);
                RenderSystem.disableBlend();
                mode(2);
                drawVb(solid.vb(), solid.tex(), view, projection);
            }
            if (solid.ink() > 0F) {
                shader.m_173356_("InkPx").m_5985_(solid.ink());
                mode(1);
                drawVb(solid.vb(), solid.tex(), view, projection);
            }
        }

        // The glow is added with depth test on but no depth writes, so the figure can cover it.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
            GlStateManager.DestFactor.ONE);
        mode(4);
        drawVb(glow, "glow", view, projection);
        // der Wisch zuletzt, ohne Tiefentest
        RenderSystem.disableDepthTest();
        drawVb(streak, "streak", view, projection);

        // Resets blend, depth and cull to defaults before handing back to the game's rendering.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        minecraft.m_91385_().m_83947_(true);
        // Scales the double-size target down onto the main target at the physical window size.
        target.m_83957_(physicalWidth, physicalHeight, true);
        minecraft.m_91385_().m_83947_(true);
    }

    private static void mode(int value) {
        // Selects which pass the shader performs for the following draw calls.
        shader.m_173356_("Mode").m_142617_(value);
    }

    private static void drawVb(VertexBuffer vb, String texture, Matrix4f view, Matrix4f projection) {
        // Binds the texture to unit 0, draws the buffer with the current uniforms and unbinds it.
        RenderSystem.setShaderTexture(0, texture(texture));
        vb.m_85921_();
        vb.m_253207_(view, projection, shader);
        VertexBuffer.m_85931_();
    }

    /**
     * Every line goes both to the mod logger and to AnimeProof.log in the output directory; a
     * failed file write is only logged, and the run continues.
     */
    private static synchronized void log(String message) {
        JujutsucraftaddonMod.LOGGER.info("ANIMEPROOF {}", message);
        try {
            Files.writeString(output.resolve("AnimeProof.log"), message + System.lineSeparator(),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception exception) {
            JujutsucraftaddonMod.LOGGER.error("Anime proof log write failed", exception);
        }
    }

    private static void finish(Minecraft minecraft, String result) {
        // Stage 9 makes this run once, and both handlers return early after it.
        if (stage == 9) return;
        stage = 9;
        // For example, fpsSum 12000 over 200 samples gives fpsAvg 60.0, and 400,000,000 ns over
        // 200 frames gives drawCallMsAvg 2.00. The zero checks avoid dividing by zero when no
        // samples were taken.
        log(String.format("RESULT %s vertices=%d fpsAvg=%.1f fpsMin=%d drawCallMsAvg=%.2f frames=%d",
            result, vertexCount, fpsCount == 0 ? 0.0D : fpsSum / (double) fpsCount,
            fpsMin == Integer.MAX_VALUE ? 0 : fpsMin, sceneCount == 0L ? 0.0D : sceneNanos / 1_000_000.0D
            / sceneCount, sceneCount));
        minecraft.m_91395_();
    }
}
