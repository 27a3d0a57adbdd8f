/*
 * Plays a short client-only camera effect chosen by number, replacing any effect in progress and
 * refusing to start while a cutscene runs. BLUE_FOV only adds a pulse to the field of view. The
 * other effects snapshot client settings with CutsceneClientState, install a CutsceneCameraEntity
 * as the camera, move it each tick relative to the player's eye and clip it against blocks. A
 * single pulse curve drives both the FOV and the position paths, and it depends on elapsedTicks,
 * which advances only on unpaused client ticks. Every exit path goes through stop(), which
 * restores the snapshot, and register() must have run for any listener to fire.
 */
package com.fensafen.jujutsucraftaddon.client.cutscene;

import com.fensafen.jujutsucraftaddon.network.AdminGojoCameraEffectMessage;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Short camera effects for admin-Gojo abilities. BLUE_FOV pulses the field of view; RED_RECOIL pushes
 * the camera backward along the look direction; other effects shift it sideways and keep it aimed at
 * the player. Player controls are not suppressed, and no effect runs while a cutscene is playing.
 */
@OnlyIn(Dist.CLIENT)
public final class AdminGojoCameraEffects {
    /**
     * Upper bound for requested durations: the effect lasts at most nine unpaused ticks, a little
     * under half a second at 20 ticks per second.
     */
    private static final int MAX_DURATION_TICKS = 9;
    private static final AdminGojoCameraEffects INSTANCE = new AdminGojoCameraEffects();
    /**
     * Guards register() so repeated calls do not add the four listeners twice.
     */
    private static boolean registered;

    /**
     * A separate snapshot from CutscenePlayback's, so the two features capture and restore
     * independently.
     */
    private final CutsceneClientState clientState = new CutsceneClientState();
    private AdminGojoCameraEffectMessage.Effect effect;
    private CutsceneCameraEntity cameraEntity;
    private int durationTicks;
    private int elapsedTicks;
    private float amount;
    private boolean running;

    private AdminGojoCameraEffects() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onComputeFov);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onComputeCameraAngles);
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::onLoggingOut);
    }

    public static void start(int effectId, int durationTicks, float amount) {
        INSTANCE.startInternal(AdminGojoCameraEffectMessage.Effect.fromId(effectId), durationTicks, amount);
    }

    /**
     * Called from CutscenePlayback.start so this effect's snapshot is put back before the cutscene
     * takes its own.
     */
    static void stopBeforeCutscene() {
        INSTANCE.stop();
    }

    private void startInternal(@Nullable AdminGojoCameraEffectMessage.Effect requestedEffect,
            int requestedDurationTicks, float requestedAmount) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Nothing starts without an effect, a player and a level, when the player's m_21224_ is
        // true, or while a cutscene is running.
        if (requestedEffect == null || player == null || minecraft.f_91073_ == null
                || player.m_21224_() || CutscenePlayback.get().isRunning()) {
            return;
        }
        // A new request replaces any effect in progress.
        stop();
        // The stop() above also restores the previous effect's snapshot, so the capture further
        // down records the player's own camera and not the old effect camera.
        effect = requestedEffect;
        // Duration is bounded to 1..9 ticks: a request of 0 or a negative one runs for one tick,
        // and 50 becomes 9.
        durationTicks = Mth.m_14045_(requestedDurationTicks, 1, MAX_DURATION_TICKS);
        elapsedTicks = 0;
        // NaN or infinite amounts become 0, which leaves the effect motionless. Finite ones are
        // bounded to 0..32, added as FOV for BLUE_FOV and used as an offset length for the others.
        amount = Float.isFinite(requestedAmount) ? Mth.m_14036_(requestedAmount, 0.0F, 32.0F) : 0.0F;
        running = true;
        // BLUE_FOV never captures state or makes a camera entity, so the angle and position hooks
        // skip it because cameraEntity stays null.
        if (requestedEffect == AdminGojoCameraEffectMessage.Effect.BLUE_FOV) {
            return;
        }

        // The snapshot is taken before the camera type and camera entity are changed below, so
        // stop() can put both back.
        clientState.capture();
        try {
            cameraEntity = new CutsceneCameraEntity(minecraft.f_91073_);
            // Start at the player's eye so the camera does not jump.
            Vec3 initialPosition = player.m_146892_();
            cameraEntity.snapTo(initialPosition.f_82479_, initialPosition.f_82480_, initialPosition.f_82481_);
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            minecraft.m_91118_(cameraEntity);
            updateCameraPosition(0.0F);
        } catch (RuntimeException failure) {
            stop();
            throw failure;
        }
    }

    /**
     * Ends the effect from any state. restore() does nothing when nothing was captured, so calling
     * this for BLUE_FOV or while idle only resets the fields.
     */
    private void stop() {
        running = false;
        effect = null;
        durationTicks = 0;
        elapsedTicks = 0;
        amount = 0.0F;
        clientState.restore();
        // Dropped after restore(), so the old entity is no longer the view nor referenced here.
        cameraEntity = null;
    }

    private void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !running) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Stops when the player or level is gone, when the player's m_21224_ is true, or when the
        // client level was replaced after the camera entity was created in the old one.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91074_.m_21224_()
                || cameraEntity != null && cameraEntity.m_9236_() != minecraft.f_91073_) {
            stop();
            return;
        }
        // While paused the clock holds, so the effect resumes where it left off.
        if (minecraft.m_91104_()) {
            return;
        }
        elapsedTicks++;
        // With durationTicks 9 the camera moves on ticks 1 to 8 and the effect ends on the ninth.
        // With 1 it ends on the first tick.
        if (elapsedTicks >= durationTicks) {
            stop();
            return;
        }
        // Positions are set on whole ticks (partial 0). advanceTo keeps the previous position, so
        // rendering blends between the two.
        updateCameraPosition(0.0F);
    }

    private void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!running || effect != AdminGojoCameraEffectMessage.Effect.BLUE_FOV) {
            return;
        }
        // Evaluated with the frame's partial tick so the zoom changes smoothly between ticks. For
        // example, amount 10 at the pulse peak adds 10 to the computed FOV.
        float pulse = pulse((float) event.getPartialTick());
        event.setFOV(event.getFOV() + amount * pulse);
    }

    private void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Skips BLUE_FOV and the idle state, neither of which has a camera entity.
        if (!running || cameraEntity == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        if (effect == AdminGojoCameraEffectMessage.Effect.RED_RECOIL) {
            // Keyboard controls remain active; this only presents the short backward kick.
            event.setYaw(player.m_146908_());
            event.setPitch(player.m_146909_());
            event.setRoll(0.0F);
            return;
        }
        // Other effects keep the camera aimed at the player's upper body.
        Vec3 anchor = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.62, 0.0);
        Vec3 cameraPosition = event.getCamera().m_90583_();
        Vec3 toward = anchor.m_82546_(cameraPosition);
        // Aims from the rendered camera position to the anchor. Yaw is atan2(dz, dx) in degrees
        // minus 90, so a target straight along +z gives 0 and one along -x gives 90. Pitch is the
        // negated elevation angle, so a target 1 up and 1 away gives -45.
        double horizontal = Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_);
        event.setYaw((float) (Math.toDegrees(Math.atan2(toward.f_82481_, toward.f_82479_)) - 90.0));
        event.setPitch((float) -Math.toDegrees(Math.atan2(toward.f_82480_, horizontal)));
        event.setRoll(0.0F);
    }

    /**
     * Places the effect camera from the player's eye, the pulse and amount, then clips the point
     * against blocks before moving the entity.
     */
    private void updateCameraPosition(float partialTick) {
        if (!running || cameraEntity == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }
        float pulse = pulse(partialTick);
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 desired;
        if (effect == AdminGojoCameraEffectMessage.Effect.RED_RECOIL) {
            // Recoil moves back along the full look vector, pitch included. For example, amount 4
            // at pulse 1 moves the camera back by four times the look vector from the eye.
            desired = eye.m_82546_(look.m_82490_(amount * pulse));
        } else {
            // The sideways offset follows the horizontal facing, not the pitch.
            Vec3 flatForward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            // When looking almost straight up or down, the horizontal part is near zero and gives
            // no usable direction, so the facing is rebuilt from the yaw angle instead.
            if (flatForward.m_82556_() < 1.0E-6) {
                double yaw = Math.toRadians(player.m_146908_());
                flatForward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            } else {
                flatForward = flatForward.m_82541_();
            }
            // Perpendicular to the flat forward in the horizontal plane: forward (0, 0, 1) gives
            // (-1, 0, 0).
            Vec3 right = new Vec3(-flatForward.f_82481_, 0.0, flatForward.f_82479_);
            desired = eye.m_82549_(right.m_82490_(amount * pulse));
        }
        Vec3 safePosition = clipCamera(player, eye, desired);
        cameraEntity.advanceTo(safePosition.f_82479_, safePosition.f_82480_, safePosition.f_82481_);
    }

    /**
     * Progress runs from 0 to 1 over the effect, including the partial tick. For example, elapsed
     * 4, partial 0.5 and duration 9 give 4.5 / 9 = 0.5, so the argument is half of π. The max(1,
     * …) guards against a zero duration.
     */
    private float pulse(float partialTick) {
        float progress = Mth.m_14036_((elapsedTicks + Mth.m_14036_(partialTick, 0.0F, 1.0F))
                / Math.max(1.0F, durationTicks), 0.0F, 1.0F);
        return Mth.m_14031_(3.1415927F * progress);
    }

    /**
     * Casts a block-collision ray from the eye to the desired point, ignoring fluids. On a hit,
     * the camera sits 0.12 back from the hit point toward the eye, so it does not rest on the
     * block face.
     */
    private static Vec3 clipCamera(LocalPlayer player, Vec3 eye, Vec3 desired) {
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, desired,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return desired;
        }
        Vec3 towardEye = eye.m_82546_(hit.m_82450_());
        // A hit at the eye itself gives no direction to back off along, so the hit point is used
        // as it is.
        if (towardEye.m_82556_() < 1.0E-6) {
            return hit.m_82450_();
        }
        return hit.m_82450_().m_82549_(towardEye.m_82541_().m_82490_(0.12));
    }

    private void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the effect on disconnect so no camera or snapshot carries into the next session.
        stop();
    }
}
