/*
 * Tests whether the straight path from a camera point to a source point is free of collidable
 * blocks.
 */
package com.fensafen.jujutsucraftaddon.client.boss;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** One bounded line-of-sight ray from the camera to the source. */
public final class BossPresentationVisibility {
    private BossPresentationVisibility() {
    }

    public static boolean visible(Minecraft minecraft, Vec3 camera, Vec3 source) {
        // Fails when the level or m_91288_ is missing, when the source is non-finite, or when the
        // squared distance exceeds 9216 (beyond 96 blocks). Fluids never block the ray.
        if (minecraft.f_91073_ == null || minecraft.m_91288_() == null
            || !Double.isFinite(source.f_82479_) || !Double.isFinite(source.f_82480_) || !Double.isFinite(source.f_82481_)
            || camera.m_82557_(source) > 9216.0D) {
            return false;
        }
        return minecraft.f_91073_.m_45547_(new ClipContext(camera, source, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, minecraft.m_91288_())).m_6662_() == HitResult.Type.MISS;
    }
}
