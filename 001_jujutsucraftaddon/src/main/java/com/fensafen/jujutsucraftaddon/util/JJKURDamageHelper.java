/*
 * Deals technique damage while the attacker's persistent data carries "jjkur_technique_dmg_key"
 * set to the caller's config key, so code running during the hurt call can read which technique is
 * hitting. One variant reports whether the hit landed, one ignores it, and one clears a target
 * field first.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class JJKURDamageHelper {
    private JJKURDamageHelper() {
    }

    /**
     * The accepted-or-not result of the hit is discarded.
     */
    public static void dealDamage(LivingEntity target, DamageSource source, float baseDamage,
            Entity attacker, String configKey) {
        dealDamageObserved(target, source, baseDamage, attacker, configKey);
    }

    /**
     * Applies a technique damage instance and returns whether the target actually
     * accepted it.
     *
     * The key is exposed for the duration of the hit through an attacker NBT marker.
     */
    public static boolean dealDamageObserved(LivingEntity target, DamageSource source, float baseDamage,
            Entity attacker, String configKey) {
        if (target == null || attacker == null) {
            return false;
        }
        // The marker is written before the hurt call. The finally block removes it even when the
        // call throws, so it never outlives this hit.
        attacker.getPersistentData().m_128359_("jjkur_technique_dmg_key", configKey);
        try {
            return target.m_6469_(source, baseDamage);
        } finally {
            attacker.getPersistentData().m_128473_("jjkur_technique_dmg_key");
        }
    }

    public static void dealDamageNoIFrames(LivingEntity target, DamageSource source, float baseDamage,
            Entity attacker, String configKey) {
        if (target == null || attacker == null) {
            return;
        }
        // The target's f_19802_ is set to 0 before the hit is passed to dealDamage.
        target.f_19802_ = 0;
        dealDamage(target, source, baseDamage, attacker, configKey);
    }
}
