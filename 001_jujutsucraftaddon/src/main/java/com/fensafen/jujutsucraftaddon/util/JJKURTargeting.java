/*
 * Casts rays from an entity's eye point to find what it is aiming at, or whether another entity's
 * eye point can be seen. Block hits come from a collider clip that ignores fluids. Entity hits
 * come from rayEntity, which searches a box around the ray and accepts candidates within a pick
 * tolerance.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Server-side targeting for addon techniques.
 *
 * <p>"Looked at" rays blocks and qualifying entities together and returns the single
 * nearest point. {@link #lookedAtEntity} uses a wider pick tolerance than the vanilla
 * one (0.3).
 */
public final class JJKURTargeting {
    /**
     * Used only by lookedAtEntity.
     */
    private static final float AIM_TOLERANCE = 2.0F;
    private static final float VANILLA_PICK_TOLERANCE = 0.3F;

    private JJKURTargeting() {
    }

    /**
     * The ray runs from the eye point to range blocks along the viewer's view. Returns null when
     * neither a block nor an entity is hit.
     */
    public static Vec3 lookedAtPoint(Entity viewer, double range) {
        if (viewer == null) return null;
        Vec3 eye = viewer.m_146892_();
        Vec3 end = eye.m_82549_(viewer.m_20154_().m_82490_(range));
        BlockHitResult blockHit = viewer.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        Vec3 hit = blockHit.m_6662_() == HitResult.Type.MISS ? null : blockHit.m_82450_();
        EntityHitResult entityHit = rayEntity(viewer, eye, end,
                candidate -> !candidate.m_5833_() && candidate.m_6087_(), VANILLA_PICK_TOLERANCE);
        // Distances from the eye decide the winner. For example, an entity hit 3 blocks away
        // replaces a wall hit 5 blocks away, while a wall at 2 blocks is kept.
        if (entityHit != null && (hit == null
                || eye.m_82557_(entityHit.m_82450_()) < eye.m_82557_(hit))) {
            hit = entityHit.m_82450_();
        }
        return hit;
    }

    /**
     * Blocks are not traced here, so an entity behind a wall can still be returned. The caller's
     * filter is tested after the m_5833_ check.
     */
    public static Entity lookedAtEntity(Entity viewer, double range, Predicate<Entity> filter) {
        if (viewer == null) return null;
        Vec3 eye = viewer.m_146892_();
        Vec3 end = eye.m_82549_(viewer.m_20154_().m_82490_(range));
        EntityHitResult hit = rayEntity(viewer, eye, end,
                candidate -> !candidate.m_5833_() && filter.test(candidate), AIM_TOLERANCE);
        return hit == null ? null : hit.m_82443_();
    }

    public static boolean hasLineOfSight(Entity viewer, Entity target) {
        return hasLineOfSight(viewer, target, false);
    }

    /**
     * With {@code ownEyeBlockFree}, a non-full block shape that contains the viewer's
     * eye point is ignored, so a block the viewer stands inside does not block the ray.
     */
    public static boolean hasLineOfSight(Entity viewer, Entity target, boolean ownEyeBlockFree) {
        // Entities in different levels never see each other.
        if (viewer == null || target == null || viewer.m_9236_() != target.m_9236_()) return false;
        Vec3 eye = viewer.m_146892_();
        Vec3 targetEye = target.m_146892_();
        ClipContext context = ownEyeBlockFree ? new ClipContext(eye, targetEye,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer) {
            @Override
            public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
                VoxelShape shape = super.m_45694_(state, level, pos);
                // A full block keeps its shape even when the eye sits inside it.
                if (state.m_60828_(level, pos)) return shape;
                BlockHitResult fromEye = shape.m_83220_(eye, targetEye, pos);
                return fromEye != null && fromEye.m_82436_() ? Shapes.m_83040_() : shape;
            }
        } : new ClipContext(eye, targetEye, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, viewer);
        BlockHitResult blockHit = viewer.m_9236_().m_45547_(context);
        // Visible when nothing is hit, or when the block hit lies no nearer than the target's eye.
        // The 1.0E-6 margin lets a hit landing right at that eye (equal distances) still count as
        // visible.
        return blockHit.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(blockHit.m_82450_()) + 1.0E-6D >= eye.m_82557_(targetEye);
    }

    private static EntityHitResult rayEntity(Entity viewer, Vec3 eye, Vec3 end, Predicate<Entity> filter,
            float tolerance) {
        // The search box spans eye to end and is grown by 1 + tolerance on every side. With
        // AIM_TOLERANCE that is 3 blocks, so entities whose bounds come within the tolerance of
        // the ray are still candidates.
        return ProjectileUtil.m_150175_(viewer.m_9236_(), viewer, eye, end,
                new AABB(eye, end).m_82400_(1.0D + tolerance), filter, tolerance);
    }
}
