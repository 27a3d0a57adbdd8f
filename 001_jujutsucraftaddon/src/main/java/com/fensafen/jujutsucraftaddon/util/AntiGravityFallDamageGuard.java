/*
 * Keeps the fall distance a living target had when it was struck by a source carrying upward
 * knockback, and applies that distance again at the target's next fall event if the event comes
 * within 200 ticks. rememberIfFalling stores the distance and an expiry game time in the target's
 * persistent data. restoreOnFall raises the event's distance to the stored one and clears both
 * tags, while clearExpired drops stale tags when no fall happens.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingFallEvent;

/**
 * Remembers the fall distance of an airborne target hit by an upward launch
 * and restores it when the target lands within a short window.
 */
public final class AntiGravityFallDamageGuard {
    private static final String TAG_DISTANCE = "JJKUR_AntiGravityFallDistance";
    private static final String TAG_EXPIRES = "JJKUR_AntiGravityFallExpires";
    private static final float MIN_RESTORED_DISTANCE = 3.0F;
    private static final long RESTORE_WINDOW_TICKS = 200L;

    private AntiGravityFallDamageGuard() {
    }

    /**
     * Records only if the target is living and m_20096_ is false, the source has positive
     * y_knockback, and the current fall distance exceeds 3.0.
     */
    public static void rememberIfFalling(Entity source, Entity target) {
        if (!(target instanceof LivingEntity living) || living.m_20096_()
                || source == null || source.getPersistentData().m_128459_("y_knockback") <= 0.0D
                || living.f_19789_ <= MIN_RESTORED_DISTANCE) {
            return;
        }
        CompoundTag data = living.getPersistentData();
        // Repeated hits keep the largest distance, e.g. 8 then 5 stays 8, and each hit pushes the
        // expiry later.
        data.m_128350_(TAG_DISTANCE, Math.max(data.m_128457_(TAG_DISTANCE), living.f_19789_));
        data.m_128356_(TAG_EXPIRES, living.m_9236_().m_46467_() + RESTORE_WINDOW_TICKS);
    }

    public static void restoreOnFall(LivingFallEvent event) {
        LivingEntity living = event.getEntity();
        if (living == null) {
            return;
        }
        CompoundTag data = living.getPersistentData();
        if (!data.m_128441_(TAG_DISTANCE)) {
            return;
        }
        long expires = data.m_128454_(TAG_EXPIRES);
        // A missing expiry reads as 0 and is never treated as expired.
        if (expires > 0L && living.m_9236_().m_46467_() > expires) {
            clear(data);
            return;
        }
        float preserved = data.m_128457_(TAG_DISTANCE);
        // Only raises the distance: a stored 12 with an event distance of 1.5 becomes 12, while an
        // event distance of 20 is kept.
        if (preserved > event.getDistance()) {
            event.setDistance(preserved);
        }
        // Cleared after use, so one remembered distance applies to one fall only.
        clear(data);
    }

    public static void clearExpired(LivingEntity living) {
        CompoundTag data = living.getPersistentData();
        if (!data.m_128441_(TAG_DISTANCE)) {
            return;
        }
        long expires = data.m_128454_(TAG_EXPIRES);
        if (expires > 0L && living.m_9236_().m_46467_() > expires) {
            clear(data);
        }
    }

    private static void clear(CompoundTag data) {
        data.m_128473_(TAG_DISTANCE);
        data.m_128473_(TAG_EXPIRES);
    }
}
