/*
 * Turns the camera during a Fold scene. After contact, the first-person view's yaw is shifted by
 * an offset that follows the scene's grip, swing, hold and return tick timings.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseMotion;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds the Fold scene's yaw offset to the first-person camera after contact. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroFoldCameraMotion {
    private UroFoldCameraMotion() {}

    /**
     * Delegates to UroFoldPoseMotion.cameraOffset with the scene's timings and its maximum yaw in
     * degrees.
     */
    public static double offsetDegrees(UroSkySurfaceEntity sky, double engagementAge) {
        return UroFoldPoseMotion.cameraOffset(engagementAge, sky.foldGripTicks(), sky.foldSwingTicks(),
                sky.foldHoldTicks(), sky.foldReturnTicks(), sky.foldCameraYawDegrees());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only acts when the local player is the camera entity and the first-person camera-type
        // check passes.
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_() || mc.m_91288_() != mc.f_91074_) return;
        UroSkySurfaceEntity sky = UroSkyAnimation.firstPersonScene(mc.f_91074_);
        // Needs a style 1 scene, not in phase 2, with a recorded contact; Long.MIN_VALUE in
        // contactTick means no contact yet.
        if (sky == null || sky.style() != 1 || sky.phase() == 2 || sky.contactTick() == Long.MIN_VALUE) return;
        // Age in fractional ticks since contact; for example, game time 110, contact 100 and
        // partial 0.5 give 10.5.
        double age = sky.m_9236_().m_46467_() - sky.contactTick() + event.getPartialTick();
        event.setYaw(event.getYaw() + (float) offsetDegrees(sky, age));
    }
}
