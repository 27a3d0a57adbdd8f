/*
 * Builds and starts a camera-only cutscene that pulls back from the player, orbits to their side
 * with a widening field of view and roll, then returns to first person. Its length comes from a
 * tick count, and every keyframe time scales with it.
 */
package com.fensafen.jujutsucraftaddon.client.cutscene;

import com.fensafen.jujutsucraftaddon.common.cutscene.CutsceneTimeline;
import com.fensafen.jujutsucraftaddon.common.cutscene.Easing;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UnlimitedVoidCutscene {
    private static final int MAX_DURATION_TICKS = 60;

    private UnlimitedVoidCutscene() {
    }

    /**
     * Clamps the tick count to 1..60 and converts at 20 ticks per second: 40 ticks gives 2.0 s, 0
     * becomes 1 tick (0.05 s), 200 becomes 60 ticks (3.0 s).
     */
    public static void start(int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null || player.m_21224_()) {
            return;
        }

        int safeTicks = Mth.m_14045_(durationTicks, 1, MAX_DURATION_TICKS);
        double durationSeconds = safeTicks / 20.0D;
        CutscenePlayback playback = CutscenePlayback.get();
        playback.start(buildTimeline(minecraft, player, durationSeconds));
    }

    private static CutsceneTimeline buildTimeline(Minecraft minecraft, LocalPlayer player, double durationSeconds) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        double yawRadians = Math.toRadians(player.m_146908_());
        // Horizontal facing built from yaw alone, so pitch does not tilt the orbit.
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        Vec3 back = forward.m_82490_(-1.0D);
        // Rotating forward 90 degrees in the horizontal plane; with forward (0,0,1) it gives
        // (-1,0,0).
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 backRight = back.m_82549_(right).m_82541_();
        // Aim point at 62% of the bounding-box height above the feet.
        Vec3 anchor = new Vec3(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.62D, player.m_20189_());

        Vec3 pulledBack = anchor.m_82549_(back.m_82490_(3.2D)).m_82520_(0.0D, 1.25D, 0.0D);
        Vec3 orbitMiddle = anchor.m_82549_(backRight.m_82490_(4.4D)).m_82520_(0.0D, 2.1D, 0.0D);
        Vec3 orbitQuarter = anchor.m_82549_(right.m_82490_(4.0D)).m_82520_(0.0D, 1.65D, 0.0D);
        CutsceneTimeline.LookAt playerLookAt = lookAt(anchor);
        CutsceneTimeline.LookAt viewLookAt = lookAt(eye.m_82549_(look.m_82490_(12.0D)));
        double baseFov = Mth.m_14008_(minecraft.f_91066_.m_231837_().m_231551_().doubleValue(), 30.0D, 110.0D);
        // The widened fov is capped at 110, the same upper limit used for the base fov.
        double openFov = Math.min(110.0D, baseFov + 10.0D);
        Easing.Kind easing = Easing.Kind.IN_OUT_SINE;

        // For a 2.0 s run the keys land at 0, 0.48, 1.0, 1.4 and 2.0 s. The first and last keys
        // sit at the eye looking 12 blocks ahead, and the middle three aim at the anchor while
        // roll deepens to -4 degrees.
        List<CutsceneTimeline.CameraKeyframe> keys = List.of(
                key(0.0D, eye, player, 0.0D, baseFov, easing, viewLookAt),
                key(durationSeconds * 0.24D, pulledBack, player, -1.5D, baseFov + 5.0D, easing, playerLookAt),
                key(durationSeconds * 0.50D, orbitMiddle, player, -3.0D, openFov, easing, playerLookAt),
                key(durationSeconds * 0.70D, orbitQuarter, player, -4.0D, openFov, easing, playerLookAt),
                key(durationSeconds, eye, player, 0.0D, baseFov, easing, viewLookAt)
        );
        // Empty cue list: no overlay or audio receivers are triggered by this cutscene.
        return CutsceneTimeline.of(keys, List.of());
    }

    private static CutsceneTimeline.CameraKeyframe key(double time, Vec3 position, LocalPlayer player, double roll,
                                                       double fov, Easing.Kind easing,
                                                       CutsceneTimeline.LookAt lookAt) {
        return new CutsceneTimeline.CameraKeyframe(time,
                position.f_82479_, position.f_82480_, position.f_82481_,
                player.m_146908_(), player.m_146909_(), roll, fov, easing, lookAt);
    }

    private static CutsceneTimeline.LookAt lookAt(Vec3 position) {
        return new CutsceneTimeline.LookAt(position.f_82479_, position.f_82480_, position.f_82481_);
    }
}
