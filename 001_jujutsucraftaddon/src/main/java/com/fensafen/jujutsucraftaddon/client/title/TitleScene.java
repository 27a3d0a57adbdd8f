package com.fensafen.jujutsucraftaddon.client.title;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Animated 3D backdrop for the title and menu screens.
 *
 * The scene is entirely client-side: the action is scripted from time, the camera follows
 * the mouse, and screen switches only change the {@link State}. Eligible screens get the
 * backdrop instead of their dirt background, followed by a {@link ScreenEvent.BackgroundRendered}.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class TitleScene {

    // Master switch for the backdrop.
    public static final boolean ENABLED = false;

    /**
     * The fade-out covers the cut with black for 220 ms, then the new state fades in over 420 ms.
     */
    private static final long FADE_OUT_MS = 220L;
    private static final long FADE_IN_MS = 420L;

    /** Which scene the backdrop plays. */
    public enum State { IDLE, FIGHT, WIN, EYE }

    private static State state = State.IDLE;
    private static State next; // pending target during fade-out
    private static long startMs;
    private static long stateStart;
    private static long nextAt;
    private static long fadeInAt;
    private static long lastFrame;
    private static long lastBrain;
    private static boolean failed;
    private static boolean drawnThisFrame;
    private static float mouseSX;
    private static float mouseSY;
    private static int lastMouseX;
    private static int lastMouseY;
    private static int lastGuiWidth = 1; // for the FIGHT gutter
    /** Time spent on the last 3D scene render, in nanoseconds. */
    public static long lastSceneNanos;

    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    private static final float[] POS = new float[3];
    private static final float[] TARGET = new float[3];
    private static final float[] RIGHT = new float[3];
    private static final float[] UP = new float[3];

    private static final float FOV_DEG = 40.0F;
    /** Scene time at which the eye transition switches from the world to the inside of the head. */
    private static final float EYE_TUNNEL_AT = 2.42F;

    private TitleScene() {}

    // ---------------------------------------------------------------- public API

    private static void request(State wanted) {
        if (wanted == state) {
            // With next cleared, fadeOverlay stops drawing the fade-out black on the next frame.
            next = null; // cancels a pending fade-out away from the current state
            return;
        }
        if (wanted == next) {
            return;
        }
        long now = Util.m_137550_();
        // Only a move from IDLE with nothing pending cuts instantly. fadeInAt is not touched, so
        // that cut has no fade-in.
        if (state == State.IDLE && next == null) {
            state = wanted; // from IDLE with nothing pending: switch at once
            stateStart = now;
        } else {
            next = wanted;
            // Retargeting during a fade restarts the 220 ms fade-out from transparent.
            nextAt = now;
        }
    }

    public static State state() {
        return state;
    }

    public static boolean failed() {
        return failed;
    }

    // ---------------------------------------------------------------- screens

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        if (Minecraft.m_91087_().f_91073_ != null) {
            return; // a world is loaded: leave the in-game screens alone
        }
        var screen = event.getNewScreen();
        if (screen instanceof TitleScreen) {
            request(State.IDLE);
        } else if (screen instanceof SelectWorldScreen) {
            request(State.WIN);
        } else if (screen instanceof JoinMultiplayerScreen
                || screen instanceof SafetyScreen) {
            request(State.FIGHT);
        } else if (screen instanceof OptionsScreen) {
            // entering the eye fresh starts the brain over
            if (state != State.EYE) {
                TitleBrain.reset();
            }
            request(State.EYE);
        }
    }

    /** In the EYE state, clicks are passed to the brain in screen-relative coordinates. */
    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        var screen = event.getScreen();
        if (state == State.EYE && eligible(screen)) {
            // The brain receives 0..1 fractions of the screen size. Math.max guards against a
            // zero-size screen.
            TitleBrain.press((float) event.getMouseX() / Math.max(1, screen.f_96543_),
                    (float) event.getMouseY() / Math.max(1, screen.f_96544_));
        }
    }

    @SubscribeEvent
    public static void onInitPost(ScreenEvent.Init.Post event) {
        if (!eligible(event.getScreen())) {
            return;
        }
        // Selection lists draw none of their own background over the scene
        for (GuiEventListener child : event.getListenersList()) {
            if (child instanceof AbstractSelectionList<?> list) {
                list.m_93488_(false);
                list.m_93496_(false);
            }
        }
    }

    /**
     * HIGHEST priority draws the backdrop before other Pre handlers draw anything.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        var screen = event.getScreen();
        // The title screen draws the scene itself through renderTitle
        if (!(screen instanceof TitleScreen) && eligible(screen)) {
            drawnThisFrame = true;
            // Drawn before the screen renders its children, so it sits beneath them
            renderBackdrop(event.getGuiGraphics(), screen.f_96543_, screen.f_96544_,
                    event.getMouseX(), event.getMouseY());
        }
    }

    /**
     * LOWEST priority clears the flag only after every other Post handler has run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        drawnThisFrame = false; // reset for the next frame
    }

    /**
     * Mixin entry, fired where the screen would draw its dirt background. Returns whether the
     * backdrop took its place.
     */
    public static boolean replaceDirt(Screen screen, GuiGraphics g) {
        if (!eligible(screen)) {
            return false;
        }
        // The backdrop may not have been drawn in Pre this frame
        if (!drawnThisFrame) {
            // No mouse position is passed in here, so the last known one is reused.
            renderBackdrop(g, screen.f_96543_, screen.f_96544_, lastMouseX, lastMouseY);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(screen, g));
        return true;
    }

    private static boolean eligible(Screen screen) {
        return ENABLED;
    }

    // ---------------------------------------------------------------- per frame

    public static void renderTitle(GuiGraphics g, int mouseX, int mouseY, int width, int height) {
        render(g, mouseX, mouseY, width, height);
        // faint footer band
        g.m_280024_(0, height - 26, width, height, 0, 0x90000000);
        fadeOverlay(g, width, height);
        g.m_280262_(); // flush so the following widgets draw on top
    }

    private static void renderBackdrop(GuiGraphics g, int width, int height, int mouseX, int mouseY) {
        render(g, mouseX, mouseY, width, height);
        dim(g, width, height);
        fadeOverlay(g, width, height);
        g.m_280262_(); // flush so the following widgets draw on top
    }

    private static void render(GuiGraphics g, int mouseX, int mouseY, int width, int height) {
        lastMouseX = mouseX;
        lastGuiWidth = width;
        lastMouseY = mouseY;
        long now = Util.m_137550_();
        // startMs == 0 marks the first render. It initialises every clock, so the first frame's dt
        // is 0.
        if (startMs == 0L) {
            startMs = now;
            stateStart = now;
            // the first backdrop fades in from black
            fadeInAt = now;
            lastFrame = now;
        }
        // Scene change once the fade-out has run its course
        if (next != null && now - nextAt >= FADE_OUT_MS) {
            state = next;
            next = null;
            stateStart = now;
            fadeInAt = now;
        }

        // Capping dt at 0.1 s stops a stall or the first frame from jumping the mouse filter. At
        // 60 fps, `follow` ≈ 1 - exp(-0.053) ≈ 0.052, so about 5% of the gap is closed per frame.
        float dt = Math.min(0.1F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        // Smooth the mouse position with a frame-rate independent exponential filter
        float follow = 1.0F - (float) Math.exp(-dt * 3.2F);
        // mouseSX and mouseSY are offsets from the screen centre in -0.5..0.5. Math.max guards
        // against a zero size.
        mouseSX += ((float) mouseX / Math.max(1, width) - 0.5F - mouseSX) * follow;
        mouseSY += ((float) mouseY / Math.max(1, height) - 0.5F - mouseSY) * follow;

        g.m_280509_(0, 0, width, height, 0xFF000000);
        g.m_280262_(); // flush the quad batch so our 3D state starts from a known GUI state

        if (failed) {
            return;
        }
        long t0 = System.nanoTime();
        RenderSystem.backupProjectionMatrix();
        PoseStack stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        try {
            // `t` wraps every 7200 s, keeping fast terms such as sin(t × 61) within float
            // precision. The scene jumps once per wrap. `st` does not wrap.
            scene(stack, (now - startMs) / 1000.0F % 7200.0F, (now - stateStart) / 1000.0F);
        } catch (Throwable ex) {
            // Once failed is set it stays set: later frames skip scene() and show only black.
            failed = true;
            // Don't leave a half-built buffer behind.
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            if (builder.m_85732_()) {
                builder.m_231175_().m_231200_();
            }
            JujutsucraftaddonMod.LOGGER.error("Title scene failed, falling back to black", ex);
        } finally {
            // This must undo the push at 252 and the backup at 250, even when scene() threw.
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // clear the scene's depth so the GUI drawn after it is not hidden
            RenderSystem.depthMask(true);
            // 256 is the depth buffer bit, so only depth is cleared here; the colour stays.
            RenderSystem.clear(256, Minecraft.f_91002_);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515); // LEQUAL
        }
        if (failed) {
            g.m_280509_(0, 0, width, height, 0xFF000000);
        }
        lastSceneNanos = System.nanoTime() - t0;
    }

    // ---------------------------------------------------------------- scene

    private static void scene(PoseStack stack, float t, float st) {
        Window window = Minecraft.m_91087_().m_91268_();
        // aspect is floored at 0.2. At 4:3 (1.333) the distance becomes 5.5 × 1.7778 / 1.333 ≈
        // 7.33. At 16:9 or wider it stays 5.5.
        float aspect = Math.max(0.2F, (float) window.m_85441_()
                / Math.max(1, window.m_85442_()));
        float distance = 5.5F;
        // Narrower than 16:9: pull back so the figures stay in view.
        distance *= Math.max(1.0F, 1.7777778F / aspect);

        RenderSystem.disableCull();
        RenderSystem.depthFunc(515); // LEQUAL
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        if (state == State.EYE) {
            TitleAction.evalEye(st, t);
        } else {
            TitleAction.eval(state, st, t);
        }

        // Late in the eye transition the camera is inside the head
        if (state == State.EYE && st >= EYE_TUNNEL_AT) {
            insideHead(stack, aspect, st - EYE_TUNNEL_AT, t);
            return;
        }

        camera(st, t, distance);
        lookAt(aspect, false);

        RenderSystem.depthMask(true);
        // Clears depth left by earlier GUI drawing before the 3D pass.
        RenderSystem.clear(256, Minecraft.f_91002_);

        // The eye always uses the world view
        switch (state == State.EYE ? 0 : TitleAction.view) {
            case 1 -> {
                applyView(stack, false);
                TitleGfx.setCamera(POS, RIGHT, UP, false);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                TitleDomains.drawCuts(t);
            }
            case 2 -> {
                applyView(stack, false);
                TitleGfx.setCamera(POS, RIGHT, UP, false);
                RenderSystem.enableDepthTest();
                TitleDomains.drawOutside(t,
                        TitleGfx.smooth(((st - 0.9F) / 0.7F)));
            }
            default -> worldPass(stack, t, st);
        }
    }

    /** Fixed camera inside the head, drawing the brain. */
    private static void insideHead(PoseStack stack, float aspect, float tt, float t) {
        POS[0] = 0.0F;
        POS[1] = 0.0F;
        POS[2] = 4.4F;
        TARGET[0] = 0.0F;
        TARGET[1] = -0.1F;
        TARGET[2] = 0.0F;
        lookAt(aspect, false);
        applyView(stack, false);
        TitleGfx.setCamera(POS, RIGHT, UP, false);
        RenderSystem.depthMask(true);
        RenderSystem.clear(256, Minecraft.f_91002_);
        RenderSystem.enableDepthTest();
        long now = Util.m_137550_();
        // lastBrain only advances while inside the head. The first frame after a gap is therefore
        // capped at 0.1 s.
        float dt = Math.min(0.1F, (now - lastBrain) / 1000.0F);
        lastBrain = now;
        TitleBrain.draw(tt, t, dt);
    }

    /** Camera from the action's eye and aim, with mouse drift, idle sway and impact shake. */
    private static void camera(float st, float t, float distance) {
        float pitchMax = 0.12F, heightMax = 0.05F, siesta = 0.05F;
        // When the smoothed mouse is at the right edge (0.5), the drift is 0.06.
        float driftX = mouseSX * pitchMax;      // mouse x: sideways drift
        float driftY = -mouseSY * heightMax;    // mouse y: vertical drift
        float[] c = TitleAction.CAM;            // the action's own eye and aim
        // back is 1 at 16:9 and larger on narrower windows.
        float back = distance / 5.5F;           // pull back on narrow screens
        for (int i = 0; i < 3; i++) {
            TARGET[i] = c[i + 3];
            // CAM holds the eye in [0..2] and the aim in [3..5]. The eye is pushed out along the
            // aim-to-eye line by `back`, while the aim stays fixed.
            POS[i] = c[i + 3] + (c[i] - c[i + 3]) * back;
        }
        POS[0] += driftX;
        POS[1] += driftY;
        if (state == State.IDLE) {
            POS[0] += Mth.m_14031_(t * 0.23F) * siesta; // slow idle sway
        }
        float shake = 0.0F;
        switch (state) {
            case FIGHT -> shake = shakeAt(TitleAction.fightTime(st), 3.83F, 0.075F);
            case WIN -> shake = shakeAt(st, 1.9F, 0.06F);
            case EYE -> {
                TitleFigures.computeEye();
                float[] e = TitleFigures.EYE_POS;
                float[] n = TitleFigures.EYE_NORMAL;
                // the camera briefly pulls back before moving in
                float away = Mth.m_14031_(TitleGfx.smooth(st / 0.42F) * (float) Math.PI);
                POS[2] += away * 0.22F;
                // move the camera onto the eye's normal
                float a = TitleGfx.smooth((st - 0.34F) / 1.46F);
                float d = eyeDistance(st);
                POS[0] = TitleGfx.lerp(POS[0], e[0] + n[0] * d, a);
                POS[1] = TitleGfx.lerp(POS[1], e[1] + n[1] * d, a);
                POS[2] = TitleGfx.lerp(POS[2], e[2] + n[2] * d, a);
                float a2 = TitleGfx.smooth((st - 0.1F) / 1.2F);
                TARGET[0] = TitleGfx.lerp(TARGET[0], e[0], a2);
                TARGET[1] = TitleGfx.lerp(TARGET[1], e[1], a2);
                TARGET[2] = TitleGfx.lerp(TARGET[2], e[2], a2);
            }
            default -> { }
        }
        if (shake != 0.0F) {
            POS[0] += Mth.m_14031_(t * 61.0F) * shake;
            POS[1] += Mth.m_14031_(t * 73.0F + 1.0F) * shake * 0.7F;
            TARGET[0] += Mth.m_14031_(t * 61.0F) * shake * 0.7F; // the aim jolts with the camera
        }
    }

    /** Distance from the eye: constant until 1.8 s, then closing in exponentially. */
    private static float eyeDistance(float st) {
        // Both branches give 0.5 at 1.8 s, so the distance is continuous there. By EYE_TUNNEL_AT
        // (2.42 s) it is 0.5 × exp(-0.62 × 5.2) ≈ 0.02, which puts the camera almost on the eye
        // when the scene cuts inside the head.
        return st < 1.8F
                ? 0.5F
                : 0.5F * (float) Math.exp(-(st - 1.8F) * 5.2F);
    }

    private static float shakeAt(float st, float at, float amount) {
        float age = st - at;
        // Quadratic falloff over a 0.5 s window starting at `at`. For example, FIGHT's 0.075 at
        // age 0.25 s gives 0.075 × 0.5 × 0.5 = 0.01875. Before `at` or after 0.5 s it is exactly
        // 0, which lets camera() skip the shake entirely.
        return age < 0.0F || age > 0.5F ? 0.0F : amount * (1.0F - age / 0.5F) * (1.0F - age / 0.5F);
    }

    private static void lookAt(float aspect, boolean tunnel) {
        // POS/TARGET must be set before. The tunnel uses a wider field of view.
        PROJECTION.identity().setPerspective((tunnel ? 82.0F : FOV_DEG) * ((float) Math.PI / 180.0F),
                aspect, tunnel ? 0.05F : 0.01F, 300.0F);
        // In FIGHT the scene is scaled and shifted left, leaving a gutter sized from the GUI width.
        if (!tunnel && state == State.FIGHT) {
            // The gutter is 320 GUI pixels as a fraction of the width, clamped to 0.2..0.8. At
            // width 640 it is 0.5: the scene is halved horizontally and shifted by -0.75 in NDC.
            float gutter = Mth.m_14036_(320.0F / Math.max(1, lastGuiWidth), 0.2F, 0.8F);
            PROJECTION.scaleLocal(1.0F - gutter, 1.0F - gutter, 1.0F)
                    .translateLocal(-(gutter + 1.0F) * 0.5F, 0.0F, 0.0F);
        }
        RenderSystem.setProjectionMatrix(PROJECTION, VertexSorting.f_276450_);

        // Camera basis for billboards: horizontal right vector, up = right x forward.
        float fx = TARGET[0] - POS[0], fy = TARGET[1] - POS[1], fz = TARGET[2] - POS[2];
        // Rule: TARGET must differ from POS, and forward must not point straight up or down.
        // Otherwise one of these normalisations divides by zero.
        float l = 1.0F / Mth.m_14116_(fx * fx + fy * fy + fz * fz);
        fx *= l; fy *= l; fz *= l;
        // forward × (0,1,0) = (-fz, 0, fx), which gives a right vector that is always horizontal.
        float rx = -fz;
        float rz = fx;
        float rl = 1.0F / Mth.m_14116_(rx * rx + rz * rz);
        RIGHT[0] = rx * rl; RIGHT[1] = 0.0F; RIGHT[2] = rz * rl;
        UP[0] = RIGHT[1] * fz - RIGHT[2] * fy;
        UP[1] = RIGHT[2] * fx - RIGHT[0] * fz;
        UP[2] = RIGHT[0] * fy - RIGHT[1] * fx;
        VIEW.identity().setLookAt(POS[0], POS[1], POS[2], TARGET[0], TARGET[1], TARGET[2], 0.0F, 1.0F, 0.0F);
    }

    private static void applyView(PoseStack stack, boolean mirror) {
        Matrix4f pose = stack.m_85850_().m_252922_();
        // This overwrites the top of the stack pushed in render(), so the pop there restores the
        // GUI pose.
        pose.set(VIEW);
        if (mirror) {
            pose.scale(1.0F, -1.0F, 1.0F);
        }
        RenderSystem.applyModelViewMatrix();
    }

    private static void worldPass(PoseStack stack, float t, float st) {
        applyView(stack, false);
        TitleGfx.setCamera(POS, RIGHT, UP, false);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        boolean voidAlive = state == State.IDLE || state == State.EYE;
        // Drawn with depth test and writes off, so the solids drawn after it always cover it.
        TitleDomains.drawBackdrop(TitleAction.silhouette, !voidAlive);
        if (state == State.IDLE) {
            TitleDomains.drawSwirl(t);
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        TitleDomains.drawSolid(t, voidAlive);
        RenderSystem.depthMask(false);
        TitleDomains.drawFx(t, voidAlive);
        RenderSystem.depthMask(true); // figures write depth
        TitleFigures.draw(0.0F, TitleAction.silhouette ? 0.04F : 1.0F);
        RenderSystem.depthMask(false);
        TitleAction.drawHits(state, st);
        if (state == State.WIN) {
            if (TitleAction.silhouette) {
                TitleDomains.drawCutLines(TitleFigures.GOJO, t);
            } else if (st >= 1.9F) {
                TitleDomains.drawNeckCut(TitleFigures.GOJO, st - 1.9F);
            }
        }
    }

    /** Camera and draw pass for the {@link TitleWorld} tunnel. */
    private static void tunnel(PoseStack stack, float tt, float t) {
        // A burst that decays into a constant forward speed.
        float s = 5.5F * tt + 30.0F * (1.0F - (float) Math.exp(-tt * 2.8F)) / 2.8F;
        // The speed is 5.5 + 30 × exp(-2.8 tt), so the tunnel starts at 35.5 units/s and settles
        // towards 5.5 units/s. Integrating that speed gives this position.
        TitleWorld.tunnelCamera(s, POS, TARGET);
        Window window = Minecraft.m_91087_().m_91268_();
        float aspect = Math.max(0.2F, (float) window.m_85441_() / Math.max(1, window.m_85442_()));
        lookAt(aspect, true);
        // slow roll around the view axis
        float roll = Mth.m_14031_(tt * 0.11F) * 0.25F;
        // The roll is applied to VIEW after lookAt has filled RIGHT/UP, so billboards keep an
        // unrolled basis. The amplitude is 0.25 rad.
        VIEW.rotateLocalZ(roll);
        applyView(stack, false);
        TitleGfx.setCamera(POS, RIGHT, UP, false);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        TitleWorld.drawTunnel(s, t, TitleGfx.smooth(tt / 0.55F));
    }

    /** Fades between states and the per-state flashes. */
    private static void fadeOverlay(GuiGraphics g, int width, int height) {
        long now = Util.m_137550_();
        float a = 0.0F;
        if (next != null) {
            // The fade-out alpha rises linearly over 220 ms. At 110 ms it is 0.5, or 127 in the
            // alpha byte.
            a = Math.min(1.0F, (now - nextAt) / (float) FADE_OUT_MS); // black to cover the cut
        } else if (fadeInAt != 0L && now - fadeInAt < FADE_IN_MS) {
            a = 1.0F - (now - fadeInAt) / (float) FADE_IN_MS;
        }
        if (a > 0.0F) {
            // Alpha goes in the top byte with RGB 0, giving a translucent black.
            g.m_280509_(0, 0, width, height, ((int) (a * 255.0F)) << 24);
        }
        float st = (now - stateStart) / 1000.0F;
        if (state == State.FIGHT) {
            float age = TitleAction.fightTime(st) - 3.83F;
            if (age >= 0.0F && age < 0.2F) {
                // A red tint at the FIGHT impact (3.83 s) starts at alpha 110 and fades out over
                // 0.2 s.
                g.m_280509_(0, 0, width, height, ((int) ((1.0F - age / 0.2F) * 110.0F)) << 24 | 0xFF2010);
            }
        } else if (state == State.WIN) {
            float age = st - 1.9F;
            if (age >= 0.0F && age < 0.26F) {
                g.m_280509_(0, 0, width, height, ((int) ((1.0F - age / 0.26F) * 120.0F)) << 24 | 0xFF1810);
            }
            // short white flash
            float crack = st - 1.6F;
            if (crack >= 0.0F && crack < 0.08F) {
                // 0xC8 gives alpha 200 for the 80 ms window starting at 1.6 s.
                g.m_280509_(0, 0, width, height, 0xC8FFFFFF);
            }
        } else if (state == State.EYE && st >= EYE_TUNNEL_AT) {
            // fade in from black inside the head
            float age = st - EYE_TUNNEL_AT;
            // This 0.7 s black fade starts at EYE_TUNNEL_AT and can overlap the state fade-in.
            if (age < 0.7F) {
                g.m_280509_(0, 0, width, height,
                        ((int) ((1.0F - age / 0.7F) * 255.0F)) << 24);
            }
        }
    }

    // ---------------------------------------------------------------- fade mask

    private static void dim(GuiGraphics g, int width, int height) {
        // Per-state darkening mask: columns of {x fraction, alpha}, interpolated between.
        float[][] columns;
        switch (state) {
            case FIGHT -> {
                // Narrow screens push the edge towards 0, so the floors keep the columns
                // ascending. At width 640 the edge is 0.25, giving columns at 0.05, 0.19 and 0.25.
                // At width 320 the edge clamps to 0.08, giving 0.01, 0.03 and 0.08.
                float edge = Math.max(0.08F, 0.5F - 160.0F / Math.max(1, width));
                columns = new float[][] {
                        {0.0F, 0.0F},
                        {Math.max(0.01F, edge - 0.20F), 0.00F},
                        {Math.max(0.03F, edge - 0.06F), 0.20F},
                        {edge, 0.66F},
                        {0.86F, 0.66F},
                        {1.0F, 0.50F}};
            }
            case WIN -> columns = new float[][] {
                    {0.0F, 0.00F},
                    {0.30F, 0.10F},
                    {0.36F, 0.56F},
                    {0.64F, 0.56F},
                    {0.70F, 0.10F},
                    {1.00F, 0.00F}};
            case EYE -> columns = new float[][] {
                    {0.0F, 0.30F},
                    {0.50F, 0.42F},
                    {1.0F, 0.30F}};
            default -> columns = new float[][] {
                    {0.0F, 0.55F},
                    {1.0F, 0.55F}};
        }

        // Flush first so GUI quads already batched are drawn before this raw Tesselator pass.
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < columns.length - 1; i++) {
            float x0 = columns[i][0] * width, x1 = columns[i + 1][0] * width;
            float a0 = columns[i][1], a1 = columns[i + 1][1];
            b.m_252986_(m, x0, height, 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a0).m_5752_();
            b.m_252986_(m, x1, height, 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a1).m_5752_();
            b.m_252986_(m, x1, 0.0F, 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a1).m_5752_();
            b.m_252986_(m, x0, 0.0F, 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a0).m_5752_();
        }
        Tesselator.m_85913_().m_85914_();
        RenderSystem.disableBlend();
        // Restores the depth test that the GUI drawing after this expects.
        RenderSystem.enableDepthTest();

        // Darkened bands along the top and bottom edges.
        g.m_280024_(0, 0, width, 34, 0x90000000, 0);
        g.m_280024_(0, height - 70, width, height, 0, 0xB0000000);
    }
}
