/*
 * Plays a 1.5-second client-side cutscene for the player and draws its HUD effects. A camera path
 * and a list of prefixed cues go to the shared CutscenePlayback. As playback fires the cues, onCue
 * sets flags on a single shared instance: it lowers ambient volume, changes the temporary rig
 * state and turns on overlay layers. onRenderGui draws those layers each frame, with fades timed
 * from the playback clock. restore, which playback calls as its restore receiver, puts back the
 * volume and rig state and clears every flag so the next run starts fresh.
 */
package com.fensafen.jujutsucraftaddon.client.cutscene;

import com.fensafen.jujutsucraftaddon.client.renderer.AdminGojoRigState;
import com.fensafen.jujutsucraftaddon.common.cutscene.CutsceneTimeline;
import com.fensafen.jujutsucraftaddon.common.cutscene.Easing;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SixEyesActivationPresentation {
    /**
     * Matches the time of the last camera keyframe in buildTimeline.
     */
    public static final double DURATION_SECONDS = 1.5D;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final SixEyesActivationPresentation INSTANCE = new SixEyesActivationPresentation();
    /**
     * Every cue id built here starts with this, so onCue can ignore cues from other timelines
     * sharing the same playback receivers.
     */
    private static final String CUE_PREFIX = "a1b.sixeyes.";

    /**
     * Set only by the "begin" cue and cleared by restore; while false, the overlay draws nothing
     * and hudAlpha reports full opacity.
     */
    private boolean active;
    private boolean headLines;
    private boolean eyesRevealed;
    private boolean spatialRing;
    private boolean hudIntro;
    private boolean colorReturning;
    /**
     * Ambient volume before dampening, valid only while ambientCaptured is true.
     */
    private float previousAmbientVolume;
    private boolean ambientCaptured;
    /**
     * Player whose rig was put into the temporary state, kept so restore can end it for that same
     * id.
     */
    private UUID playerId;
    /**
     * Guards register so the receivers and the GUI listener are added only once, even if register
     * is also called directly.
     */
    private static boolean registered;

    private SixEyesActivationPresentation() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        register();
    }

    /**
     * Receives every cue type because the timeline mixes overlay, audio, actor, event and shader
     * cues; the prefix check in onCue does the filtering.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        CutscenePlayback playback = CutscenePlayback.get();
        for (CutsceneTimeline.CueType cueType : CutsceneTimeline.CueType.values()) {
            playback.registerCueReceiver(cueType, INSTANCE::onCue);
        }
        playback.registerRestoreReceiver(INSTANCE::restore);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onRenderGui);
    }

    public static void start() {
        INSTANCE.startInternal();
    }

    /**
     * Stops the shared playback only while this presentation is active, so a different cutscene
     * that is playing is left running.
     */
    public static void cancel() {
        if (INSTANCE.active) {
            CutscenePlayback.get().stop();
        }
    }

    /**
     * Holds 0 until 0.9 s, then rises linearly to 1 at 1.1 s; for example, t = 1.0 gives (0.1 /
     * 0.2) = 0.5. Outside the cutscene it returns 1.
     */
    public static float hudAlpha() {
        if (!INSTANCE.active) {
            return 1.0F;
        }
        return (float) Mth.m_14008_((CutscenePlayback.get().currentTime() - 0.9D) / 0.2D, 0.0D, 1.0D);
    }

    private void startInternal() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // No cutscene starts without a player and a level, or while the player is dying.
        if (player == null || minecraft.f_91073_ == null || player.m_21224_()) {
            return;
        }

        CutsceneTimeline timeline = buildTimeline(minecraft, player);
        CutscenePlayback.get().start(timeline, false);
    }

    private static CutsceneTimeline buildTimeline(Minecraft minecraft, LocalPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 viewDirection = player.m_20252_(1.0F);
        Vec3 viewTarget = eye.m_82549_(viewDirection);

        // Flattens the view direction to the horizontal plane so the orbit offsets stay level
        // whatever the pitch.
        Vec3 forward = viewDirection;
        forward = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        // When looking nearly straight up or down, the horizontal part is too short to normalize,
        // so +Z is used instead.
        if (forward.m_82556_() < 1.0E-6D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }
        // Cross product of world up with forward gives a horizontal vector perpendicular to
        // forward; with forward (0,0,1) it is (1,0,0).
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(forward).m_82541_();
        Vec3 upperBody = player.m_20182_().m_82520_(0.0D, 1.38D, 0.0D);
        Vec3 face = player.m_20182_().m_82520_(0.0D, 1.68D, 0.0D);
        // The user's field of view is clamped to 30..110 so the fov offsets below stay in a usable
        // range.
        double baseFov = Mth.m_14008_(minecraft.f_91066_.m_231837_().m_231551_().doubleValue(), 30.0D, 110.0D);

        Vec3 key0 = eye;
        Vec3 key1 = eye.m_82549_(forward.m_82490_(1.55D)).m_82549_(right.m_82490_(0.65D)).m_82520_(0.0D, -0.35D, 0.0D);
        Vec3 key2 = eye.m_82549_(forward.m_82490_(1.25D)).m_82549_(right.m_82490_(0.45D)).m_82520_(0.0D, 0.05D, 0.0D);
        Vec3 key3 = eye.m_82549_(forward.m_82490_(2.0D)).m_82549_(right.m_82490_(0.25D)).m_82520_(0.0D, -0.1D, 0.0D);
        Vec3 key4 = eye;

        // The camera starts and ends at the eye, aimed one block ahead, so the view blends back to
        // first person. In between it swings out to the side and narrows the fov by up to 10
        // degrees while aiming at the chest, then at the face.
        List<CutsceneTimeline.CameraKeyframe> camera = List.of(
                key(0.0D, key0, baseFov, viewTarget, Easing.Kind.OUT_CUBIC),
                key(0.15D, key1, baseFov - 5.0D, upperBody, Easing.Kind.IN_OUT_SINE),
                key(0.50D, key2, baseFov - 10.0D, face, Easing.Kind.IN_OUT_SINE),
                key(0.90D, key3, baseFov - 4.0D, upperBody, Easing.Kind.OUT_CUBIC),
                key(1.50D, key4, baseFov, viewTarget, Easing.Kind.IN_OUT_SINE)
        );

        // Cue times line up with the camera keys at 0.15, 0.50 and 0.90 s, so each overlay change
        // lands on a camera beat.
        List<CutsceneTimeline.Cue> cues = List.of(
                cue(0.00D, CutsceneTimeline.CueType.OVERLAY, "begin"),
                cue(0.00D, CutsceneTimeline.CueType.AUDIO, "dampen"),
                cue(0.00D, CutsceneTimeline.CueType.ACTOR, "rig_begin"),
                cue(0.15D, CutsceneTimeline.CueType.ACTOR, "blindfold"),
                cue(0.15D, CutsceneTimeline.CueType.OVERLAY, "head_lines"),
                cue(0.50D, CutsceneTimeline.CueType.ACTOR, "eyes"),
                cue(0.50D, CutsceneTimeline.CueType.EVENT, "spatial_ring"),
                cue(0.90D, CutsceneTimeline.CueType.OVERLAY, "hud"),
                cue(1.25D, CutsceneTimeline.CueType.SHADER, "color_return")
        );

        return CutsceneTimeline.of(camera, cues);
    }

    private static CutsceneTimeline.CameraKeyframe key(double time, Vec3 position, double fov, Vec3 lookAt,
                                                       Easing.Kind easing) {
        // Yaw, pitch and roll are passed as zero; each keyframe carries a look-at point instead.
        return new CutsceneTimeline.CameraKeyframe(time,
                position.f_82479_, position.f_82480_, position.f_82481_,
                0.0D, 0.0D, 0.0D,
                fov,
                easing,
                new CutsceneTimeline.LookAt(lookAt.f_82479_, lookAt.f_82480_, lookAt.f_82481_));
    }

    private static CutsceneTimeline.Cue cue(double time, CutsceneTimeline.CueType type, String id) {
        // Payload is always empty; only the prefixed id tells cues apart.
        return new CutsceneTimeline.Cue(time, type, CUE_PREFIX + id, "");
    }

    private void onCue(CutsceneTimeline.Cue cue) {
        if (cue == null || !cue.id().startsWith(CUE_PREFIX)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            // Cues come only from a timeline started once a player exists, so a missing player
            // here is treated as a broken state.
            throw new IllegalStateException("Six Eyes cue received without a client player");
        }

        String action = cue.id().substring(CUE_PREFIX.length());
        switch (action) {
            case "begin" -> active = true;
            case "dampen" -> dampenAmbient(minecraft);
            case "rig_begin" -> {
                playerId = player.m_20148_();
                AdminGojoRigState.beginTemporary(playerId);
            }
            case "blindfold" -> headLines = true;
            case "head_lines" -> headLines = true;
            case "eyes" -> {
                eyesRevealed = true;
                AdminGojoRigState.revealTemporaryEyes(player.m_20148_());
                AdminGojoRigState.pulse(player);
            }
            case "spatial_ring" -> spatialRing = true;
            case "hud" -> hudIntro = true;
            case "color_return" -> colorReturning = true;
            // Any prefixed id not listed here is rejected.
            default -> throw new IllegalArgumentException("Unknown Six Eyes cue: " + cue.id());
        }
    }

    private void dampenAmbient(Minecraft minecraft) {
        // Captures only once per run, so a repeated dampen cue cannot record the already lowered
        // level as the value to restore.
        if (ambientCaptured) {
            return;
        }
        previousAmbientVolume = minecraft.f_91066_.m_92147_(SoundSource.AMBIENT);
        ambientCaptured = true;
        SoundManager soundManager = minecraft.m_91106_();
        // Scales ambient to 45% of its previous level; 0.8 becomes 0.36.
        soundManager.m_120358_(SoundSource.AMBIENT, previousAmbientVolume * 0.45F);
    }

    /**
     * Each undo step has its own try block, so a failure in one still lets the others run and the
     * fields below are always reset.
     */
    public void restore() {
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            if (ambientCaptured) {
                minecraft.m_91106_().m_120358_(SoundSource.AMBIENT, previousAmbientVolume);
            }
        } catch (Throwable failure) {
            LOGGER.error("Could not restore Six Eyes ambient volume", failure);
        }
        try {
            if (playerId != null) {
                AdminGojoRigState.endTemporary(playerId);
            }
        } catch (Throwable failure) {
            LOGGER.error("Could not restore Six Eyes temporary rig state", failure);
        }
        try {
            AdminGojoRigState.resetPhysics();
        } catch (Throwable failure) {
            LOGGER.error("Could not reset Six Eyes rig physics", failure);
        }

        active = false;
        headLines = false;
        eyesRevealed = false;
        spatialRing = false;
        hudIntro = false;
        colorReturning = false;
        ambientCaptured = false;
        previousAmbientVolume = 0.0F;
        playerId = null;
    }

    private void onRenderGui(RenderGuiEvent.Post event) {
        if (!active) {
            return;
        }

        double time = CutscenePlayback.get().currentTime();
        // After 0.9 s the tint falls from 1 toward 0 at 1.25 s. Once color_return fires, it is
        // also capped by (1.50 - t) / 0.25, so it never rises above the earlier fade. Before 0.9 s
        // it stays at 1.
        float desaturation = colorReturning
                ? (float) Math.min(Mth.m_14008_((1.50D - time) / 0.25D, 0.0D, 1.0D), Mth.m_14008_((1.25D - time) / 0.35D, 0.0D, 1.0D))
                : time >= 0.90D ? (float) Mth.m_14008_((1.25D - time) / 0.35D, 0.0D, 1.0D) : 1.0F;

        int width = event.getWindow().m_85445_();
        int height = event.getWindow().m_85446_();
        int centerX = width / 2;
        int centerY = height / 2;
        // The tint peaks at alpha 28 of 255; at t = 1.075 s without color_return, desaturation is
        // 0.175 / 0.35 = 0.5, giving alpha 14.
        int alpha = Math.round(28.0F * desaturation);
        // Colors are packed ARGB: the alpha byte is shifted into the top 8 bits over a fixed RGB.
        event.getGuiGraphics().m_280509_(0, 0, width, height, (alpha << 24) | 0x9DB4C5);

        if (headLines) {
            // Two 32-pixel-wide, 1-pixel-tall bars, 19 pixels above center, with a 20-pixel gap
            // between them.
            int lineAlpha = 0xA8000000;
            event.getGuiGraphics().m_280509_(centerX - 42, centerY - 19, centerX - 10, centerY - 18, lineAlpha | 0xDDF5FF);
            event.getGuiGraphics().m_280509_(centerX + 10, centerY - 19, centerX + 42, centerY - 18, lineAlpha | 0xDDF5FF);
        }

        if (eyesRevealed) {
            // Two nested brackets centered 18 pixels above the screen center.
            drawBracketRing(event, centerX, centerY - 18, 12, 0xB9E9FCFF);
            drawBracketRing(event, centerX, centerY - 18, 18, 0x82C9F4FF);
        }

        // The ring grows from radius 24 at 0.50 s; at 0.82 s it is 24 + (int) 22.4 = 46, and after
        // that it is hidden.
        if (spatialRing && time <= 0.82D) {
            int radius = 24 + (int) ((time - 0.50D) * 70.0D);
            drawBracketRing(event, centerX, centerY, radius, 0x98E8F9FF);
        }

        if (hudIntro) {
            // Same ramp as hudAlpha, so the title fades in while the regular HUD returns.
            float fade = (float) Mth.m_14008_((time - 0.90D) / 0.20D, 0.0D, 1.0D);
            int textColor = (Math.round(255.0F * fade) << 24) | 0xDDF7FF;
            String title = "SIX EYES AUTHORITY";
            String access = "ADMIN ACCESS GRANTED";
            // Each line is centered by subtracting half its rendered width from the center; the
            // two lines sit 43 and 31 pixels above the bottom edge.
            event.getGuiGraphics().m_280056_(Minecraft.m_91087_().f_91062_, title, centerX - Minecraft.m_91087_().f_91062_.m_92895_(title) / 2, height - 43, textColor, false);
            event.getGuiGraphics().m_280056_(Minecraft.m_91087_().f_91062_, access, centerX - Minecraft.m_91087_().f_91062_.m_92895_(access) / 2, height - 31, textColor, false);
        }
    }

    /**
     * Draws only the corners of a square with half-side radius: eight 1-pixel bars forming four
     * L-shaped brackets.
     */
    private static void drawBracketRing(RenderGuiEvent.Post event, int centerX, int centerY, int radius, int color) {
        // Arm length is a third of the radius but never under 3 pixels; radius 12 gives 4, radius
        // 18 gives 6.
        int arm = Math.max(3, radius / 3);
        event.getGuiGraphics().m_280509_(centerX - radius, centerY - radius, centerX - radius + arm, centerY - radius + 1, color);
        event.getGuiGraphics().m_280509_(centerX + radius - arm, centerY - radius, centerX + radius, centerY - radius + 1, color);
        event.getGuiGraphics().m_280509_(centerX - radius, centerY + radius, centerX - radius + arm, centerY + radius + 1, color);
        event.getGuiGraphics().m_280509_(centerX + radius - arm, centerY + radius, centerX + radius, centerY + radius + 1, color);
        event.getGuiGraphics().m_280509_(centerX - radius, centerY - radius, centerX - radius + 1, centerY - radius + arm, color);
        // The right and bottom bars start at +radius and extend one pixel beyond it.
        event.getGuiGraphics().m_280509_(centerX + radius, centerY - radius, centerX + radius + 1, centerY - radius + arm, color);
        event.getGuiGraphics().m_280509_(centerX - radius, centerY + radius - arm, centerX - radius + 1, centerY + radius, color);
        event.getGuiGraphics().m_280509_(centerX + radius, centerY + radius - arm, centerX + radius + 1, centerY + radius, color);
    }
}
