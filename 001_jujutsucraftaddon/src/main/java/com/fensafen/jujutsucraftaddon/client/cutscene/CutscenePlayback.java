/*
 * Runs a CutsceneTimeline on the client. start() stops any admin camera effect, snapshots client
 * settings, puts a CutsceneCameraEntity at the time-zero pose and fires time-zero cues. Each
 * unpaused client tick then adds 0.05 s to the clock, moves the camera to the sampled pose and
 * dispatches the cues in the window just passed. The angle and FOV hooks sample between ticks
 * using the partial tick. While running, movement input is zeroed and a key or mouse press skips,
 * and every end path goes through stop(), which restores the snapshot and then runs the restore
 * receivers.
 */
package com.fensafen.jujutsucraftaddon.client.cutscene;

import com.fensafen.jujutsucraftaddon.common.cutscene.CutsceneTimeline;
import com.mojang.logging.LogUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Owns the singleton client camera, input freeze and timeline clock for cutscene playback.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CutscenePlayback {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One client tick at 20 ticks per second, so 20 ticks advance the clock by one second.
     */
    private static final double SECONDS_PER_TICK = 0.05;
    private static final CutscenePlayback INSTANCE = new CutscenePlayback();
    /**
     * Keeps register() from adding the Forge listeners twice.
     */
    private static boolean registered;

    private final CutsceneClientState clientState = new CutsceneClientState();
    private final CutsceneCueDispatcher cueDispatcher = new CutsceneCueDispatcher();
    /**
     * Copy-on-write so a hook may register another while stop() is iterating the list.
     */
    private final CopyOnWriteArrayList<Runnable> restoreReceivers = new CopyOnWriteArrayList<>();
    private CutsceneTimeline timeline;
    /**
     * previousTime and currentTime bound the cue window of the latest tick, and both reset to 0 on
     * start and stop.
     */
    private double previousTime;
    private double currentTime;
    private boolean running;
    private CutsceneCameraEntity cameraEntity;

    private CutscenePlayback() {
    }

    public static CutscenePlayback get() {
        return INSTANCE;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        register();
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onComputeCameraAngles);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onComputeFov);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onMovementInput);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onLoggingOut);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onKeyInput);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onMouseButton);
    }

    /** Registers a client presentation hook. A receiver that throws ends the cutscene. */
    public boolean registerCueReceiver(CutsceneTimeline.CueType type, Consumer<CutsceneTimeline.Cue> receiver) {
        return cueDispatcher.register(type, receiver);
    }

    public boolean unregisterCueReceiver(CutsceneTimeline.CueType type, Consumer<CutsceneTimeline.Cue> receiver) {
        return cueDispatcher.unregister(type, receiver);
    }

    /** Registers a hook that runs whenever a cutscene ends, normally or aborted. */
    public boolean registerRestoreReceiver(Runnable receiver) {
        // Null and duplicate receivers are refused with false.
        return receiver != null && restoreReceivers.addIfAbsent(receiver);
    }

    public void start(CutsceneTimeline timeline) {
        start(timeline, true);
    }

    /**
     * Starts the timeline, stopping any camera effect or cutscene already running. If a time-zero cue
     * receiver fails the cutscene is stopped again.
     */
    public void start(CutsceneTimeline timeline, boolean hideGui) {
        if (timeline == null) {
            return;
        }
        // The admin effect must restore its own snapshot first, or the capture below would record
        // its effect camera as the player's camera.
        AdminGojoCameraEffects.stopBeforeCutscene();
        // Stopping an earlier cutscene restores its snapshot and runs the restore receivers before
        // the new cutscene captures.
        if (running) {
            stop();
        }
        this.timeline = timeline;
        previousTime = 0.0;
        currentTime = 0.0;
        // Set before anything else is touched, so a time-zero cue receiver that asks isRunning()
        // sees true.
        running = true;
        clientState.capture();
        try {
            attachCamera();
            // Hidden only after capture(), so the old GUI setting is already in the snapshot.
            if (hideGui) {
                clientState.hideGui();
            }
            // Dispatch every cue placed exactly at time zero.
            if (!cueDispatcher.dispatch(this.timeline.cuesBetween(-1.0, 0.0))) {
                // A failing time-zero receiver stops the cutscene without throwing, so start()
                // returns with isRunning() false.
                stop();
            }
        } catch (RuntimeException failure) {
            // Exceptions from camera setup or the cue lookup restore everything and are rethrown.
            // Receiver exceptions do not arrive here, because the dispatcher catches them.
            LOGGER.error("Cutscene start failed, restoring client state", failure);
            stop();
            throw failure;
        }
    }

    /**
     * May be called at any time, including when nothing is playing, such as on logout. The restore
     * receivers run on every call.
     */
    public void stop() {
        running = false;
        timeline = null;
        previousTime = 0.0;
        currentTime = 0.0;
        try {
            clientState.restore();
        } catch (Throwable failure) {
            // Logged instead of thrown so the restore receivers below still run.
            LOGGER.error("Core cutscene client-state restore failed", failure);
        }
        cameraEntity = null;
        for (Runnable receiver : restoreReceivers) {
            try {
                receiver.run();
            } catch (Throwable failure) {
                LOGGER.error("Cutscene restore receiver {} failed", receiver.getClass().getName(), failure);
            }
        }
    }

    public void skip() {
        stop();
    }

    public boolean isRunning() {
        return running;
    }

    public double currentTime() {
        return currentTime;
    }

    private void attachCamera() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || timeline == null) {
            return;
        }
        // Without a pose at time zero no camera entity is made, so the view stays on the player
        // and advanceCamera does nothing. The angle and FOV hooks still apply any later pose.
        CutsceneTimeline.CameraPose first = timeline.sampleCamera(0.0);
        if (first == null) {
            return;
        }
        cameraEntity = new CutsceneCameraEntity(minecraft.f_91073_);
        cameraEntity.snapTo(first.x(), first.y(), first.z());
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.m_91118_(cameraEntity);
    }

    private void advanceCamera() {
        if (cameraEntity == null || timeline == null) {
            return;
        }
        CutsceneTimeline.CameraPose pose = timeline.sampleCamera(currentTime);
        if (pose != null) {
            cameraEntity.advanceTo(pose.x(), pose.y(), pose.z());
        }
    }

    private void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !running) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || cameraEntity != null && cameraEntity.m_9236_() != minecraft.f_91073_) {
            // A missing player or level, or a camera entity left in a replaced level, ends the
            // cutscene.
            stop();
            return;
        }
        if (minecraft.f_91074_.m_21224_()) {
            stop();
            return;
        }
        // Paused ticks keep the clock still, so cues and camera resume where they stopped.
        if (minecraft.m_91104_()) {
            return;
        }
        previousTime = currentTime;
        // After 20 ticks currentTime is about 1.0. The stretch from previousTime to currentTime is
        // the window whose cues fire this tick.
        currentTime += SECONDS_PER_TICK;
        advanceCamera();
        if (!cueDispatcher.dispatch(timeline.cuesBetween(previousTime, currentTime))) {
            stop();
            return;
        }
        // timeline is checked again because a receiver may have called stop(), which sets it to
        // null.
        if (timeline != null && currentTime >= timeline.duration()) {
            stop();
        }
    }

    private void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        CutsceneTimeline.CameraPose pose = sampleNow((float) event.getPartialTick());
        // Nothing is changed when playback is idle or the timeline has no pose, leaving the
        // vanilla angles.
        if (pose == null) {
            return;
        }
        double yaw = pose.yaw();
        double pitch = pose.pitch();
        // A lookAt target overrides the pose's yaw and pitch, aiming from the camera's actual
        // rendered position.
        if (pose.lookAt() != null) {
            Vec3 eye = event.getCamera().m_90583_();
            yaw = yawTowards(eye, pose.lookAt());
            pitch = pitchTowards(eye, pose.lookAt());
        }
        event.setYaw((float) yaw);
        event.setPitch((float) pitch);
        event.setRoll((float) pose.roll());
    }

    private void onComputeFov(ViewportEvent.ComputeFov event) {
        CutsceneTimeline.CameraPose pose = sampleNow((float) event.getPartialTick());
        if (pose != null) {
            event.setFOV(pose.fov());
        }
    }

    private void onMovementInput(MovementInputUpdateEvent event) {
        if (!running) {
            return;
        }
        Input input = event.getInput();
        // Both movement axes and every input flag are cleared on each input update, so the player
        // stays still while the cutscene plays.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    private void onKeyInput(InputEvent.Key event) {
        // Only presses end the cutscene; releases and repeats do not.
        if (running && event.getAction() == GLFW.GLFW_PRESS) {
            skip();
        }
    }

    private void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (running && event.getAction() == GLFW.GLFW_PRESS) {
            skip();
        }
    }

    private void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
    }

    private CutsceneTimeline.CameraPose sampleNow(float partialTick) {
        if (!running || timeline == null) {
            return null;
        }
        // Adds the elapsed fraction of the current tick. For example, currentTime 1.0 and partial
        // tick 0.5 sample the timeline at 1.025 s.
        double interpolated = currentTime + Mth.m_14036_(partialTick, 0.0F, 1.0F) * SECONDS_PER_TICK;
        return timeline.sampleCamera(interpolated);
    }

    private static double yawTowards(Vec3 from, CutsceneTimeline.LookAt to) {
        double dx = to.x() - from.f_82479_;
        double dz = to.z() - from.f_82481_;
        // Example: a target one block along +x gives atan2(0, 1) = 0, minus 90, so -90.
        return Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
    }

    private static double pitchTowards(Vec3 from, CutsceneTimeline.LookAt to) {
        double dx = to.x() - from.f_82479_;
        double dy = to.y() - from.f_82480_;
        double dz = to.z() - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Negated elevation angle: a target 2 up and 2 away horizontally gives -45.
        return -Math.toDegrees(Math.atan2(dy, horizontal));
    }
}
