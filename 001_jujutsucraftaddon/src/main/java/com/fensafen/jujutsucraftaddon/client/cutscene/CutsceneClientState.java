/*
 * Holds one snapshot of camera type, GUI hiding, mouse grab and camera entity between capture()
 * and restore(), and puts them back afterwards. A capture() while already captured keeps the older
 * snapshot, and restore() without a capture does nothing, so callers can call restore() on every
 * exit path.
 */
package com.fensafen.jujutsucraftaddon.client.cutscene;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Captures and restores only the client settings temporarily changed by the cutscene runtime. */
@OnlyIn(Dist.CLIENT)
public final class CutsceneClientState {
    private boolean captured;
    private CameraType previousCameraType;
    private boolean previousHideGui;
    private boolean previousMouseGrabbed;
    private Entity previousCameraEntity;

    public void capture() {
        // A second capture keeps the first snapshot, so the original settings survive when capture
        // is reached again before restore.
        if (captured) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        previousCameraType = minecraft.f_91066_.m_92176_();
        previousHideGui = minecraft.f_91066_.f_92062_;
        previousMouseGrabbed = minecraft.f_91067_.m_91600_();
        previousCameraEntity = minecraft.m_91288_();
        captured = true;
    }

    public void restore() {
        if (!captured) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (previousCameraType != null) {
            minecraft.f_91066_.m_92157_(previousCameraType);
        }
        Entity restoredCamera = previousCameraEntity;
        // Falls back to the local player when the saved camera is missing, when its m_213877_ is
        // true, or when it belongs to another level, so the view does not return to an entity from
        // a discarded world.
        if (restoredCamera == null || restoredCamera.m_213877_() || restoredCamera.m_9236_() != minecraft.f_91073_) {
            restoredCamera = minecraft.f_91074_;
        }
        minecraft.m_91118_(restoredCamera);
        minecraft.f_91066_.f_92062_ = previousHideGui;
        // The grab is changed only when it differs from the saved state. Re-grabbing also requires
        // f_91080_ to be null.
        if (previousMouseGrabbed && minecraft.f_91080_ == null) {
            minecraft.f_91067_.m_91601_();
        } else if (!previousMouseGrabbed && minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91602_();
        }
        previousCameraType = null;
        previousCameraEntity = null;
        // Clearing the flag lets the next capture() take a fresh snapshot.
        captured = false;
    }

    /** Hides the vanilla GUI; the previous setting is restored by {@link #restore()}. */
    public void hideGui() {
        // Changes only the live setting, so it must follow capture() to be undone by restore().
        Minecraft.m_91087_().f_91066_.f_92062_ = true;
    }

    /** Releases an already-captured grab without destroying the pre-cutscene state snapshot. */
    public void releaseMouse() {
        // Leaves the snapshot untouched, so restore() can still re-grab afterwards if the mouse
        // was grabbed before the capture.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91602_();
        }
    }

    public boolean isCaptured() {
        return captured;
    }
}
